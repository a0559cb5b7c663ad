/*
 * Three-float vector whose operations all write back through set.
 */
package x;

public class Xvector extends X {
    public float m_x, m_y, m_z;
    /**
     * this = a x b; a or b may be this.
     */
    public void crossProduct(Xvector a, Xvector b) {
	// The results go to locals before set, which is why a or b may be this.
	float x = a.m_y * b.m_z - a.m_z * b.m_y;
	float y = a.m_z * b.m_x - a.m_x * b.m_z;
	float z = a.m_x * b.m_y - a.m_y * b.m_x;
	set(x, y, z);
    }
    public void negate() {
	set(-m_x, -m_y, -m_z);
    }
    public void normalize() {
	// A zero vector makes r infinite and all three components NaN.
	float r = 1f / (float) Math.sqrt(m_x * m_x + m_y * m_y + m_z * m_z);
	set(m_x * r, m_y * r, m_z * r);
    }
    public void set(float x, float y, float z) {
	m_x = x;
	m_y = y;
	m_z = z;
    }
}
