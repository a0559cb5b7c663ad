/*
 * Converts strip lengths plus explicit or consecutive indices into m_short; m_triangles is set
 * only when the several-strip path rewrote the indices as triangles.
 */
package altaria.microedition.m3g;

/**
 * One strip stays a strip; several strips become one triangle list in which each triangle keeps
 * its strip's winding.
 */
public class TriangleStripArray extends IndexBuffer
{
 TriangleStripArray(){}

 public TriangleStripArray(int[] indices, int[] stripLengths)
  {create((short)0,indices,stripLengths);}

 /**
  * Without indices, they run on from firstIndex.
  */
 void create(short firstIndex, int[] indices, int[] stripLengths)
  {int n= 0;
   // n is the total index count over all strips.
   for (int i= 0; i<stripLengths.length; i++) n+= stripLengths[i];
   short[] s= new short[n];
   // Each index is narrowed to short, so values above 32767 wrap to negative.
   for (int i= 0; i<n; i++) s[i]= (short)(indices==null? firstIndex + i: indices[i]);
   if (stripLengths.length==1)
    {m_short= s;
     return;
    }
   int t= 0;
   // A strip of length L>2 yields L-2 triangles; shorter strips yield none but still occupy their
   // indices in s.
   for (int i= 0; i<stripLengths.length; i++) if (stripLengths[i]>2) t+= stripLengths[i] - 2;
   short[] tri= new short[t*3];
   int j= 0;
   // k is each strip's first position in s and advances by the full length, short strips included.
   for (int i= 0, k= 0; i<stripLengths.length; k+= stripLengths[i++])
    for (int v= 0; v+2<stripLengths[i]; v++)
     {// Odd triangles of a strip are flipped back to the strip's winding.
      // For a strip a,b,c,d: v=0 gives a,b,c and v=1 gives c,b,d, which swaps the first two
      // indices of every odd triangle.
      tri[j++]= s[k + v + (v&1)];
      tri[j++]= s[k + v + 1 - (v&1)];
      tri[j++]= s[k + v + 2];
     }
   m_short= tri;
   m_triangles= true;
  }
}
