/*
 * Gathers the vertex arrays a mesh draws with, their scale and bias, and a default RGBA colour.
 * Every setter stores references as given, so later changes to a bias array or a vertex array show
 * at the next draw.
 */
package altaria.microedition.m3g;

/**
 * Positions are drawn as v*m_vscale + m_vbias and texture coordinates as t*m_tscale + m_tbias
 * (no bias while null). Without vertex colours the default colour is used; Mesh.render writes the
 * node's alpha into m_a.
 */
public class VertexBuffer extends Object3D
{
 VertexArray m_colors;
 VertexArray m_normals;
 VertexArray m_tcoords;
 VertexArray m_verts;
 float[] m_tbias;
 float m_tscale= 1;
 float[] m_vbias;
 float m_vscale= 1;
 public float m_r= 1, m_g= 1, m_b= 1, m_a= 1;

 public void setColors(VertexArray colors){m_colors= colors;}

 public void setDefaultColor(int argb)
  {m_a= ((argb>>24)&255)/255f;
   m_r= ((argb>>16)&255)/255f;
   m_g= ((argb>>8) &255)/255f;
   m_b= (argb      &255)/255f;
  }

 public void setNormals(VertexArray normals){m_normals= normals;}

 public void setPositions(VertexArray positions, float scale, float[] bias)
  {m_verts= positions;
   m_vscale= scale;
   m_vbias= bias;
  }

 /**
  * There is one texture unit; the index is ignored.
  */
 public void setTexCoords(int index, VertexArray texCoords, float scale, float[] bias)
  {m_tcoords= texCoords;
   m_tscale= scale;
   m_tbias= bias;
  }
}
