/*
 * Allocates one store chosen by component size and copies vertex values into it. set offsets by
 * whole vertices, so a copy covers numVertices*m_components values starting at
 * firstVertex*m_components.
 */
package altaria.microedition.m3g;

import java.nio.FloatBuffer;
import java.nio.ShortBuffer;

/**
 * One-byte components live in m_byte, two-byte ones in m_sb (backed by an array), and float
 * positions (a skinned mesh's output) in m_float. A set marks the array for upload again.
 */
public class VertexArray extends Object3D
{
 byte[] m_byte;
 FloatBuffer m_float;
 ShortBuffer m_sb;
 int m_components;

 VertexArray(){}

 public VertexArray(int numVertices, int numComponents, int componentSize)
  {create(numVertices,numComponents,componentSize);}

 void create(int numVertices, int numComponents, int componentSize)
  {m_components= numComponents;
   int n= numVertices*numComponents;
   // Any size other than 1 takes the short store, so exactly one of m_byte and m_sb is set, and a
   // set with the other element type meets null.
   if (componentSize==1)
    m_byte= new byte[n];
   else
    m_sb= ShortBuffer.wrap(new short[n]);
  }

 public void set(int firstVertex, int numVertices, byte[] values)
  {System.arraycopy(values,0,m_byte,firstVertex*m_components,numVertices*m_components);
   m_update= true;
  }

 public void set(int firstVertex, int numVertices, short[] values)
  {System.arraycopy(values,0,m_sb.array(),firstVertex*m_components,numVertices*m_components);
   m_update= true;
  }
}
