/*
 * Holds one vertex buffer, index buffer and appearance and hands them, with the caller's
 * transform, to the platform renderer.
 */
package altaria.microedition.m3g;

import x.X;

public class Mesh extends Node
{
public VertexBuffer m_vb;
IndexBuffer m_ib;
Appearance m_ap;

void create(VertexBuffer vertices, IndexBuffer[] submesh, Appearance[] appearance)
{
	m_vb = vertices;
	// Only the first submesh and appearance are kept, so the getters return them for any index.
	m_ib = submesh[0];
	m_ap = appearance[0];
}

public Appearance getAppearance(int index)
{
	return m_ap;
}

public IndexBuffer getIndexBuffer(int index)
{
	return m_ib;
}

Mesh()
{
}

public Mesh(VertexBuffer vertices, IndexBuffer submesh, Appearance appearance)
{
	m_vb = vertices;
	m_ib = submesh;
	m_ap = appearance;
}

public VertexBuffer getVertexBuffer()
{
	return m_vb;
}

@Override
void render(Transform t, float alpha)
{
	VertexBuffer vb = m_vb;
	// The alpha is stored on the vertex buffer before the draw call.
	vb.m_a = alpha;
	X.m_sys.xRenderMesh(vb, m_ib, m_ap, t);
}

public void setAppearance(int i, Appearance ap)
{
	m_ap = ap;
}
}
