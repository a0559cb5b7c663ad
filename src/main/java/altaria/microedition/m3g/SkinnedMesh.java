/*
 * Skins the mesh on the CPU at every render. addTransform appends a bone with its weight and
 * vertex range. render decodes the rest positions, blends each vertex over the bones that cover it
 * and draws a float copy through the host. The copy, m_skin, is made on first render and then
 * reused, sharing colours, normals and texture coordinates with the source buffer.
 */
package altaria.microedition.m3g;

import java.nio.FloatBuffer;
import java.util.Arrays;

import x.X;

/**
 * Each vertex in a bone's range moves by that bone's matrix (its pose times its inverted rest
 * pose), weighted among its bones. The result is drawn as float positions.
 */
public class SkinnedMesh extends Mesh
{
 Group m_skeleton;
 /**
  * Parallel arrays indexed by bone entry; addTransform grows all four together, so they always
  * keep one length.
  */
 Node[] m_bones= new Node[0];
 int[] m_weights= new int[0];
 int[] m_firsts= new int[0];
 int[] m_counts= new int[0];
 VertexBuffer m_skin;

 SkinnedMesh(){}

 public void addTransform(Node bone, int weight, int firstVertex, int numVertices)
  {int n= m_bones.length;
   m_bones= Arrays.copyOf(m_bones,n+1);
   m_weights= Arrays.copyOf(m_weights,n+1);
   m_firsts= Arrays.copyOf(m_firsts,n+1);
   m_counts= Arrays.copyOf(m_counts,n+1);
   m_bones[n]= bone;
   m_weights[n]= weight;
   m_firsts[n]= firstVertex;
   m_counts[n]= numVertices;
  }

 // The skeleton hangs from no group of the world, so it is animated here.
 @Override
 public void animate(int ms)
  {super.animate(ms);
   m_skeleton.animate(ms);
  }

 @Override
 void render(Transform t, float alpha)
  {m_skeleton.bonify(m_skeleton.cat(null));
   VertexBuffer vb= m_vb;
   VertexArray va= vb.m_verts;
   // Three components per vertex are assumed: nine position bytes give three vertices.
   int n= (va.m_byte!=null? va.m_byte.length: va.m_sb.limit())/3;
   float[] rest= new float[n*3];
   for (int i= 0; i<rest.length; i++)
    {float v= va.m_byte!=null? va.m_byte[i]: va.m_sb.get(i);
     // The rest position is v*scale + bias per component, with the bias picked by i%3; a byte 10
     // with scale 1 and no bias stays 10.
     rest[i]= v*vb.m_vscale + (vb.m_vbias==null? 0: vb.m_vbias[i%3]);
    }
   float[] sum= new float[n*3];
   // The weights reaching each vertex are summed here and divided out below; a vertex under
   // weights 1 and 3 is divided by 4.
   float[] weight= new float[n];
   for (int b= 0; b<m_bones.length; b++)
    {float[] m= m_bones[b].t().m;
     float w= m_weights[b];
     // The range stops at n, so any vertices past the buffer's end are skipped.
     for (int v= m_firsts[b], e= v + m_counts[b]; v<e && v<n; v++)
      {float x= rest[v*3], y= rest[v*3+1], z= rest[v*3+2];
       for (int j= 0; j<3; j++) sum[v*3+j]+= w*(m[j*4]*x + m[j*4+1]*y + m[j*4+2]*z + m[j*4+3]);
       weight[v]+= w;
      }
    }
   // A vertex that no bone moves keeps its rest position.
   for (int i= 0; i<sum.length; i++) sum[i]= weight[i/3]!=0? sum[i]/weight[i/3]: rest[i];
   // Created once and reused, so every frame overwrites the same buffer.
   if (m_skin==null)
    {m_skin= new VertexBuffer();
     m_skin.m_verts= new VertexArray();
    }
   VertexBuffer s= m_skin;
   // Wrapping the fresh sum array and setting m_update marks the positions for upload on each
   // frame.
   s.m_verts.m_float= FloatBuffer.wrap(sum);
   s.m_verts.m_update= true;
   // Only the positions differ from the source; the other attributes are the source's own arrays.
   s.m_tcoords= vb.m_tcoords;
   s.m_tscale= vb.m_tscale;
   s.m_tbias= vb.m_tbias;
   s.m_colors= vb.m_colors;
   s.m_normals= vb.m_normals;
   s.m_r= vb.m_r;
   s.m_g= vb.m_g;
   s.m_b= vb.m_b;
   // Alpha goes into the copy, leaving the source buffer's m_a untouched.
   s.m_a= alpha;
   X.m_sys.xRenderMesh(s,m_ib,m_ap,t);
  }
}
