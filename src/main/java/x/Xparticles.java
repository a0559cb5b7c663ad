/*
 * Animates n quads, each with its own position and velocity. Every update adds the time step times
 * m_velz to each z velocity before moving the particle, and particles are never wrapped or hidden.
 * set places one particle, and update rebuilds the short vertex array and uploads it with m_scale.
 */
package x;

import altaria.microedition.m3g.Appearance;

public class Xparticles extends Xquads {
    public int m_i;
    public int m_n;
    int m_radius;
    int m_x;
    int m_y;
    int m_z;
    float m_scale;
    int[] m_xyz;
    int m_velz;
    static final int P_X = 0;
    static final int P_Y = 1;
    static final int P_Z = 2;
    static final int P_DX = 3;
    static final int P_DY = 4;
    static final int P_DZ = 5;
    static final int P_N = 6;
    void initTex() {
	short[] texture = m_texturec;
	int n = m_n;
	int i = 0;
	while (n-- > 0) {
	    texture[i++] = 0;
	    texture[i++] = 0;
	    texture[i++] = 0;
	    texture[i++] = 1;
	    texture[i++] = 1;
	    texture[i++] = 0;
	    texture[i++] = 1;
	    texture[i++] = 1;
	}
	m_texCoords.set(0, m_vertexn, texture);
	m_vb.setTexCoords(0, m_texCoords, 1, null);
    }
    public void reset() {
	m_z = 0;
    }
    /**
     * Index i runs from 0 to n-1. Each particle takes P_N ints: its position, then its velocity.
     */
    public void set(int i, int x, int y, int z, int xvel, int yvel, int zvel) {
	i *= P_N;
	int[] xyz = m_xyz;
	xyz[i + P_X] = x;
	xyz[i + P_Y] = y;
	xyz[i + P_Z] = z;
	xyz[i + P_DX] = xvel;
	xyz[i + P_DY] = yvel;
	xyz[i + P_DZ] = zvel;
    }
    public void update(float tf) {
	updateI(tf, 0, 0, 0);
    }
    public void update(float tf, float xf, float yf, float zf) {
	int x = xF2x(xf);
	int y = xF2x(yf);
	int z = xF2x(zf);
	// The old position minus the new one keeps the particles in place while the mesh moves. An m_z
	// of 0 after reset skips this offset.
	int dx = m_x - x;
	int dy = m_y - y;
	int dz = m_z - z;
	if (m_z == 0)
	    dx = dy = dz = 0;
	m_x = x;
	m_y = y;
	m_z = z;
	m_mesh.setTranslation(xf, yf, zf);
	updateI(tf, dx, dy, dz);
    }
    void updateI(float tf, int xs, int ys, int zs) {
	int shift = m_sbits;
	int radius = m_radius;
	int dcx = (int) (m_camCos * radius);
	int dcy = (int) (m_camSin * radius);
	short[] vertex = m_vertex;
	int v = 0;
	int[] xyz = m_xyz;
	int time = xF2x(tf);
	for (int i = (m_n - 1) * P_N; i >= 0; i -= P_N) {
	    // The z velocity is updated first and then used for the move: with time t, dz becomes dz +
	    // t·m_velz, and z moves by t times that new dz.
	    int zvel = xyz[i + P_DZ] + mul(time, m_velz);
	    xyz[i + P_DZ] = zvel;
	    int x = xyz[i + P_X] + mul(time, xyz[i + P_DX]) + xs;
	    int y = xyz[i + P_Y] + mul(time, xyz[i + P_DY]) + ys;
	    int z = xyz[i + P_Z] + mul(time, zvel) + zs;
	    xyz[i + P_X] = x;
	    xyz[i + P_Y] = y;
	    xyz[i + P_Z] = z;
	    // Each quad spans radius above and below z, and extends by the (m_camCos, m_camSin)·radius
	    // offset on each side in x and y.
	    int x0 = (x - dcx) >> shift;
	    int y0 = (y - dcy) >> shift;
	    int x1 = (x + dcx) >> shift;
	    int y1 = (y + dcy) >> shift;
	    int z0 = (z + radius) >> shift;
	    int z1 = (z - radius) >> shift;
	    vertex[v++] = (short) x0;
	    vertex[v++] = (short) y0;
	    vertex[v++] = (short) z0;
	    vertex[v++] = (short) x0;
	    vertex[v++] = (short) y0;
	    vertex[v++] = (short) z1;
	    vertex[v++] = (short) x1;
	    vertex[v++] = (short) y1;
	    vertex[v++] = (short) z0;
	    vertex[v++] = (short) x1;
	    vertex[v++] = (short) y1;
	    vertex[v++] = (short) z1;
	}
	m_vertexva.set(0, m_vertexn, m_vertex);
	m_vb.setPositions(m_vertexva, m_scale, null);
	m_mesh.setRenderingEnable(true);
    }
    public Xparticles(int n, Appearance ap, int sbits, int radius, int velz) {
	xQuadsInit(n, ap, null);
	m_n = n;
	m_radius = radius;
	m_sbits = sbits;
	m_scale = 1f / I * (1 << sbits);
	m_xyz = new int[n * P_N];
	m_velz = velz;
	initTex();
    }
}
