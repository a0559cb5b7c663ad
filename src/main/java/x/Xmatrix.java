/*
 * Mirrors an M3G Transform in a row-major array of 16 floats. Edits to m_f reach m_t only through
 * set(), and transform() maps points through m_t.
 */
package x;

import altaria.microedition.m3g.Transform;

public class Xmatrix {
    public Transform m_t;
    public float[] m_v;
    public float[] m_f;
    public void set() {
	m_t.set(m_f);
    }
    public void setIdentity() {
	m_t.setIdentity();
	m_t.get(m_f);
    }
    /**
     * Writes v into column i of the first three rows.
     */
    public void setVector(int i, Xvector v) {
	float[] matrix = m_f;
	matrix[i] = v.m_x;
	matrix[i + 4] = v.m_y;
	matrix[i + 8] = v.m_z;
    }
    public float[] transform(float x, float y, float z) {
	float[] vector = m_v;
	if (vector == null)
	    vector = m_v = new float[4];
	vector[0] = x;
	vector[1] = y;
	vector[2] = z;
	vector[3] = 1;
	m_t.transform(vector);
	return vector;
    }
    public Xmatrix() {
	m_f = new float[16];
	m_t = new Transform();
    }
}
