/*
 * Holds one 4x4 float matrix and changes it in place. The post operations multiply new factors on
 * the right, so the last one added acts first on a vector: postTranslate then postScale scales a
 * point before moving it. transform applies the matrix to packed vectors, while get and set copy
 * all sixteen entries out or in.
 */
package altaria.microedition.m3g;

/**
 * A 4x4 matrix in row-major order: m[row*4 + column]. Vectors are columns, so the translation sits
 * in m[3], m[7] and m[11].
 */
public class Transform
{
 /**
  * Public, and every method assumes it holds exactly sixteen entries.
  */
 public float[] m= new float[16];

 public Transform(){setIdentity();}

 /**
  * The target must have room for sixteen floats.
  */
 public void get(float[] matrix){System.arraycopy(m,0,matrix,0,16);}

 /**
  * A general inverse by cofactors.
  */
 public void invert()
  {float[] a= m;
   // The cofactors go to a scratch array because each entry of a feeds several of them; writing
   // into a at once would spoil the later ones.
   float[] r= new float[16];
   r[0]=   a[5]*a[10]*a[15] - a[5]*a[11]*a[14] - a[9]*a[6]*a[15] + a[9]*a[7]*a[14] + a[13]*a[6]*a[11] - a[13]*a[7]*a[10];
   r[4]=  -a[4]*a[10]*a[15] + a[4]*a[11]*a[14] + a[8]*a[6]*a[15] - a[8]*a[7]*a[14] - a[12]*a[6]*a[11] + a[12]*a[7]*a[10];
   r[8]=   a[4]*a[9]*a[15]  - a[4]*a[11]*a[13] - a[8]*a[5]*a[15] + a[8]*a[7]*a[13] + a[12]*a[5]*a[11] - a[12]*a[7]*a[9];
   r[12]= -a[4]*a[9]*a[14]  + a[4]*a[10]*a[13] + a[8]*a[5]*a[14] - a[8]*a[6]*a[13] - a[12]*a[5]*a[10] + a[12]*a[6]*a[9];
   r[1]=  -a[1]*a[10]*a[15] + a[1]*a[11]*a[14] + a[9]*a[2]*a[15] - a[9]*a[3]*a[14] - a[13]*a[2]*a[11] + a[13]*a[3]*a[10];
   r[5]=   a[0]*a[10]*a[15] - a[0]*a[11]*a[14] - a[8]*a[2]*a[15] + a[8]*a[3]*a[14] + a[12]*a[2]*a[11] - a[12]*a[3]*a[10];
   r[9]=  -a[0]*a[9]*a[15]  + a[0]*a[11]*a[13] + a[8]*a[1]*a[15] - a[8]*a[3]*a[13] - a[12]*a[1]*a[11] + a[12]*a[3]*a[9];
   r[13]=  a[0]*a[9]*a[14]  - a[0]*a[10]*a[13] - a[8]*a[1]*a[14] + a[8]*a[2]*a[13] + a[12]*a[1]*a[10] - a[12]*a[2]*a[9];
   r[2]=   a[1]*a[6]*a[15]  - a[1]*a[7]*a[14]  - a[5]*a[2]*a[15] + a[5]*a[3]*a[14] + a[13]*a[2]*a[7]  - a[13]*a[3]*a[6];
   r[6]=  -a[0]*a[6]*a[15]  + a[0]*a[7]*a[14]  + a[4]*a[2]*a[15] - a[4]*a[3]*a[14] - a[12]*a[2]*a[7]  + a[12]*a[3]*a[6];
   r[10]=  a[0]*a[5]*a[15]  - a[0]*a[7]*a[13]  - a[4]*a[1]*a[15] + a[4]*a[3]*a[13] + a[12]*a[1]*a[7]  - a[12]*a[3]*a[5];
   r[14]= -a[0]*a[5]*a[14]  + a[0]*a[6]*a[13]  + a[4]*a[1]*a[14] - a[4]*a[2]*a[13] - a[12]*a[1]*a[6]  + a[12]*a[2]*a[5];
   r[3]=  -a[1]*a[6]*a[11]  + a[1]*a[7]*a[10]  + a[5]*a[2]*a[11] - a[5]*a[3]*a[10] - a[9]*a[2]*a[7]   + a[9]*a[3]*a[6];
   r[7]=   a[0]*a[6]*a[11]  - a[0]*a[7]*a[10]  - a[4]*a[2]*a[11] + a[4]*a[3]*a[10] + a[8]*a[2]*a[7]   - a[8]*a[3]*a[6];
   r[11]= -a[0]*a[5]*a[11]  + a[0]*a[7]*a[9]   + a[4]*a[1]*a[11] - a[4]*a[3]*a[9]  - a[8]*a[1]*a[7]   + a[8]*a[3]*a[5];
   r[15]=  a[0]*a[5]*a[10]  - a[0]*a[6]*a[9]   - a[4]*a[1]*a[10] + a[4]*a[2]*a[9]  + a[8]*a[1]*a[6]   - a[8]*a[2]*a[5];
   // det holds the reciprocal of the determinant, expanded along row 0. A singular matrix makes it
   // infinite and fills m with infinities or NaN, and no exception is raised.
   float det= 1/(a[0]*r[0] + a[1]*r[4] + a[2]*r[8] + a[3]*r[12]);
   // For diag(2,2,2,1), r[0] is 2*2*1 = 4 and the determinant is 8, so m[0] becomes 4/8 = 0.5.
   for (int i= 0; i<16; i++) a[i]= r[i]*det;
  }

 // this = this x b, where b is given row-major.
 void postMultiply(float[] b)
  {float[] a= m;
   // Row i of the result needs only row i of a, so each row is saved in a0..a3 before it is
   // overwritten. b must not be m itself, or rows already written would be read back as b.
   for (int i= 0; i<16; i+= 4)
    {float a0= a[i], a1= a[i+1], a2= a[i+2], a3= a[i+3];
     for (int j= 0; j<4; j++) a[i+j]= a0*b[j] + a1*b[4+j] + a2*b[8+j] + a3*b[12+j];
    }
  }

 public void postMultiply(Transform t){postMultiply(t.m);}

 public void postScale(float sx, float sy, float sz)
  {float[] a= m;
   for (int i= 0; i<16; i+= 4)
    {a[i]*= sx;
     a[i+1]*= sy;
     a[i+2]*= sz;
    }
  }

 public void postTranslate(float tx, float ty, float tz)
  {float[] a= m;
   // Column 3 gains the first three columns weighted by tx, ty and tz, which is a translation
   // multiplied on the right; from the identity, postTranslate(1,2,3) sets m[3]=1, m[7]=2 and
   // m[11]=3.
   for (int i= 0; i<16; i+= 4) a[i+3]+= a[i]*tx + a[i+1]*ty + a[i+2]*tz;
  }

 /**
  * Copies exactly sixteen floats; a shorter array throws.
  */
 public void set(float[] matrix){System.arraycopy(matrix,0,m,0,16);}

 public void set(Transform t){set(t.m);}

 public void setIdentity()
  {for (int i= 0; i<16; i++) m[i]= (i%5)==0? 1: 0;}

 /**
  * Replaces each 4-vector (x,y,z,w) in v by this x v.
  */
 public void transform(float[] v)
  {float[] a= m;
   // Only whole 4-vectors are changed: an array of six keeps its last two entries.
   for (int i= 0; i+3<v.length; i+= 4)
    {float x= v[i], y= v[i+1], z= v[i+2], w= v[i+3];
     for (int j= 0; j<4; j++) v[i+j]= a[j*4]*x + a[j*4+1]*y + a[j*4+2]*z + a[j*4+3]*w;
    }
  }

 public void transpose()
  {float[] a= m;
   for (int i= 0; i<4; i++)
    for (int j= i+1; j<4; j++)
     {float t= a[i*4+j];
      a[i*4+j]= a[j*4+i];
      a[j*4+i]= t;
     }
  }
}
