/*
 * Wraps an M3G Mesh together with its VertexBuffer and the short arrays that hold its vertex
 * positions and texture coordinates. xMeshInit allocates these, setVertex fills one vertex, and
 * setXyz keeps the inherited Xvector fields in step with the mesh translation.
 */
package x;

import altaria.microedition.m3g.Appearance;
import altaria.microedition.m3g.Mesh;
import altaria.microedition.m3g.TriangleStripArray;
import altaria.microedition.m3g.VertexArray;
import altaria.microedition.m3g.VertexBuffer;

public class Xmesh extends Xvector {
    public VertexBuffer m_vb;
    public Appearance m_appearance;
    public VertexArray m_texCoords;
    public VertexArray m_vertexva;
    public int m_sbits;
    public Mesh m_mesh;
    public short[] m_texturec;
    public short[] m_vertex;
    public int m_vertexn;

    public boolean isOn() {
	return m_mesh.isRenderingEnabled();
    }
    public void link() {
	xWorld.addChild(m_mesh);
    }
    public void off() {
	m_mesh.setRenderingEnable(false);
    }
    public void on() {
	m_mesh.setRenderingEnable(true);
    }
    public final void setAlpha(float alpha) {
	m_mesh.setAlphaFactor(alpha);
    }
    /**
     * Stores vertex vi as three shorts starting at vi*3, each shifted down by m_sbits, and its
     * texture coordinates at vi*2. It needs a mesh built with tex true, because only then does
     * m_texturec exist.
     */
    public void setVertex(int vi, int x, int y, int z, int tx, int ty) {
	int i = vi * 3;
	short[] vertex = m_vertex;
	vertex[i++] = xI2s(x >> m_sbits);
	vertex[i++] = xI2s(y >> m_sbits);
	vertex[i++] = xI2s(z >> m_sbits);
	i = vi << 1;
	short[] texturec = m_texturec;
	texturec[i] = (short) tx;
	texturec[i + 1] = (short) ty;
    }
    public void setXyz(float x, float y, float z) {
	set(x, y, z);
	m_mesh.setTranslation(x, y, z);
    }
    public Xmesh() {
    }
    public Xmesh(int vertexn, TriangleStripArray tsa, Appearance ap, boolean tex) {
	xMeshInit(vertexn, tsa, ap, tex);
    }
    public void xMeshInit(int vertexn, TriangleStripArray tsa, Appearance ap, boolean tex) {
	m_vertexn = vertexn;
	m_appearance = ap;
	m_vb = new VertexBuffer();
	m_vertex = new short[vertexn * 3];
	// A component size of 2 means these arrays hold shorts.
	m_vertexva = new VertexArray(vertexn, 3, 2);
	m_mesh = new Mesh(m_vb, tsa, ap);
	if (tex) {
	    m_texturec = new short[vertexn * 2];
	    m_texCoords = new VertexArray(vertexn, 2, 2);
	}
    }
}
