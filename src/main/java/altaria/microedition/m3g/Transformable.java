/*
 * Keeps a node's translation, orientation, scale and optional matrix as separate fields and builds
 * their product into a fresh array on each request, so a setter shows at the next get or cat with
 * nothing cached. catCompositeTransform appends the product on the right of a caller's transform,
 * getCompositeTransform replaces the caller's contents, and getTransform gives M alone.
 */
package altaria.microedition.m3g;

/**
 * Translation T, orientation R (a unit quaternion), scale S and the generic matrix M (m_tr, null
 * for identity). The composite transform is T R S M.
 */
public class Transformable extends Object3D
{
 float m_tx, m_ty, m_tz;
 /**
  * m_qw=1 with the other parts at 0 is the identity rotation.
  */
 float m_qx, m_qy, m_qz, m_qw= 1;
 float m_sx= 1, m_sy= 1, m_sz= 1;
 Transform m_tr;

 public void catCompositeTransform(Transform t)
  {t.postMultiply(composite());}

 // T R S M, row-major.
 private float[] composite()
  {float x= m_qx, y= m_qy, z= m_qz, w= m_qw;
   float[] c= new float[16];
   // Columns 0 to 2 are the quaternion's rotation matrix, each scaled by its axis' scale, which
   // gives R times S; column 3 is the translation.
   c[0]= (1 - 2*(y*y + z*z))*m_sx;  c[1]= 2*(x*y - z*w)*m_sy;        c[2]= 2*(x*z + y*w)*m_sz;        c[3]= m_tx;
   c[4]= 2*(x*y + z*w)*m_sx;        c[5]= (1 - 2*(x*x + z*z))*m_sy;  c[6]= 2*(y*z - x*w)*m_sz;        c[7]= m_ty;
   c[8]= 2*(x*z - y*w)*m_sx;        c[9]= 2*(y*z + x*w)*m_sy;        c[10]= (1 - 2*(x*x + y*y))*m_sz; c[11]= m_tz;
   // The bottom row must be 0,0,0,1; new float[16] leaves the other entries at 0.
   c[15]= 1;
   if (m_tr!=null)
    {Transform t= new Transform();
     t.set(c);
     // M goes on the right, so it acts on a vector before S, R and T.
     t.postMultiply(m_tr);
     c= t.m;
    }
   return c;
  }

 public void getCompositeTransform(Transform t)
  {t.set(composite());}

 public void getTransform(Transform t)
  {if (m_tr==null) t.setIdentity();
   else t.set(m_tr);
  }

 /**
  * The angle is in degrees about the axis (x,y,z); an angle of 0 means no rotation.
  */
 public void setOrientation(float angle, float ax, float ay, float az)
  {if (angle==0)
    {m_qx= m_qy= m_qz= 0;
     m_qw= 1;
     return;
    }
   double a= Math.toRadians(angle)/2;
   // The axis is normalised here, and a zero axis with a non-zero angle gives NaN. For 90 degrees
   // about (0,0,5), a is pi/4, so qz = 5*sin(pi/4)/5 ≈ 0.7071 and qw ≈ 0.7071.
   float s= (float)(Math.sin(a)/Math.sqrt(ax*ax + ay*ay + az*az));
   m_qx= ax*s;
   m_qy= ay*s;
   m_qz= az*s;
   m_qw= (float)Math.cos(a);
  }

 // An interpolated quaternion comes in unnormalised.
 void setOrientationQuat(float qx, float qy, float qz, float qw)
  {float r= 1/(float)Math.sqrt(qx*qx + qy*qy + qz*qz + qw*qw);
   m_qx= qx*r;
   m_qy= qy*r;
   m_qz= qz*r;
   m_qw= qw*r;
  }

 public void setScale(float sx, float sy, float sz)
  {m_sx= sx;
   m_sy= sy;
   m_sz= sz;
  }

 public void setTransform(Transform t)
  {if (m_tr==null) m_tr= new Transform();
   m_tr.set(t);
  }

 public void setTranslation(float tx, float ty, float tz)
  {m_tx= tx;
   m_ty= ty;
   m_tz= tz;
  }
}
