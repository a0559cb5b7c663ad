/*
 * Animates n quads that drift along z at a fixed speed inside a box, wrapping any particle that
 * leaves it. The box spans plus or minus radiusxy in x and y, and 0 to heightz in z, all in fixed
 * point. Each update moves the particles, rebuilds the short vertex array and uploads it with
 * m_scale. m_x, m_y and m_z keep the last column position for offsetting.
 */
package x;

import altaria.microedition.m3g.Appearance;

public class XparticleColumn extends Xquads {
    int m_n;
    int m_radius;
    public int m_x;
    public int m_y;
    public int m_z;
    float m_scale;
    int m_dz;
    int m_heightz;
    int m_radiusxy;
    int[] m_xyz;
    static final int P_X = 0;
    static final int P_Y = 1;
    static final int P_Z = 2;
    static final int P_N = 3;
    void initRan(int velz) {
	m_dz = velz;
	int[] xyz = m_xyz;
	for (int i = (m_n - 1) * P_N; i >= 0; i -= P_N) {
	    xyz[i + P_X] = xRanRange(-m_radiusxy, m_radiusxy);
	    xyz[i + P_Y] = xRanRange(-m_radiusxy, m_radiusxy);
	    xyz[i + P_Z] = xRanRange(0, m_heightz);
	}
    }
    void initTex() {
	short[] texture = m_texturec;
	int n = m_n;
	int i = 0;
	while (n-- > 0) {
	    // Each quad's four vertices get the texture corners (0,0), (0,1), (1,0) and (1,1), in the
	    // same order that updateI writes them.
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
    public void update(float tf) {
	updateI(tf, 0, 0, 0);
    }
    public void update(float tf, float xf, float yf, float zf) {
	int x = xF2x(xf);
	int y = xF2x(yf);
	int z = xF2x(zf);
	// Adding the old position minus the new one to every particle keeps the particles in place
	// while the mesh moves.
	int dx = m_x - x;
	int dy = m_y - y;
	int dz = m_z - z;
	// An m_z of 0, as on the first update or after reset, skips this offset so the particles do
	// not jump.
	if (m_z == 0)
	    dx = dy = dz = 0;
	m_x = x;
	m_y = y;
	m_z = z;
	setXyz(xf, yf, zf);
	updateI(tf, dx, dy, dz);
    }
    void updateI(float tf, int xs, int ys, int zs) {
	int shift = m_sbits;
	int radius = m_radius;
	// Gives the quad's horizontal half-width along (m_camCos, m_camSin), scaled by radius.
	int dcx = (int) (m_camCos * radius);
	int dcy = (int) (m_camSin * radius);
	short[] vertex = m_vertex;
	int v = 0;
	int[] xyz = m_xyz;
	int radiusxy = m_radiusxy;
	int heightz = m_heightz;
	int time = xF2x(tf);
	for (int i = (m_n - 1) * P_N; i >= 0; i -= P_N) {
	    int x = xyz[i + P_X] + xs;
	    int y = xyz[i + P_Y] + ys;
	    int z = xyz[i + P_Z] + zs + mul(time, m_dz);
	    // a particle that wraps around the column is hidden for this frame
	    boolean draw = false;
	    // Only one axis is corrected per update: with radiusxy 100, an x of 130 becomes -70. A
	    // wrapped particle's quad is written as zeros for that frame.
	    if (x < -radiusxy)
		x += radiusxy << 1;
	    else if (x > radiusxy)
		x -= radiusxy << 1;
	    else if (y < -radiusxy)
		y += radiusxy << 1;
	    else if (y > radiusxy)
		y -= radiusxy << 1;
	    else if (z < 0)
		z += heightz;
	    else if (z > heightz)
		z -= heightz;
	    else
		draw = true;
	    xyz[i + P_X] = x;
	    xyz[i + P_Y] = y;
	    xyz[i + P_Z] = z;
	    if (draw) {
		// Shifting by m_sbits shrinks the coordinates for short storage. m_scale, which is (1 <<
		// sbits) / I, restores them; sbits 4, for example, divides by 16 and scales back by 16/I.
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
	    } else {
		int len = 3 * 4;
		while (len-- > 0) {
		    vertex[v++] = 0;
		}
	    }
	}
	m_vertexva.set(0, m_vertexn, m_vertex);
	m_vb.setPositions(m_vertexva, m_scale, null);
	m_mesh.setRenderingEnable(true);
    }
    public XparticleColumn(int n, Appearance ap, int sbits, int radius, int radiusxy, int heightz, int dz) {
	xQuadsInit(n, ap, null);
	m_n = n;
	m_radius = radius;
	m_sbits = sbits;
	m_scale = 1f / I * (1 << sbits);
	m_xyz = new int[n * P_N];
	m_radiusxy = radiusxy;
	m_heightz = heightz;
	initRan(dz);
	initTex();
    }
}
