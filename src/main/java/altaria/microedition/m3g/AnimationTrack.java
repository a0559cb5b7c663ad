/*
 * Drives one animated property of a node from a keyframe sequence. animate finds the pair of keys
 * that brackets time t, blends them linearly and writes the result to the node as a translation or
 * an orientation quaternion. The last time and key index are cached, so a repeated time returns at
 * once and a later time resumes the search from the cached key.
 */
package altaria.microedition.m3g;

public class AnimationTrack extends Object3D
{
 public static final int ORIENTATION=   268;
 public static final int TRANSLATION=   275;

 int m_cachei;
 /**
  * With this start value the first call only returns early if t is Integer.MIN_VALUE, and the
  * search starts at index 0.
  */
 int m_cachet= Integer.MIN_VALUE;
 int m_propertyId;
 AnimationController m_controller;
 KeyframeSequence m_keyframe;
 AnimationTrack m_next;

 void animate(int t, Node p)
  {if (t==m_cachet) return;

   int i= m_cachei;
   // When time moves backwards, the forward-only search restarts at the first key.
   if (t<m_cachet) i= 0;
   m_cachet= t;

   KeyframeSequence k= m_keyframe;
   float[] v= k.m_v;
   int vl= v.length;
   // Each key is a time followed by its components, so the stride is componentCount+1. For
   // example, 3 components give a stride of 4.
   int cn= k.m_componentCount + 1;
   // Stops at the first key whose time is at or after t. Past the last key it stays on the last
   // key.
   while (true)
    {if (t<=v[i]) break;
     i+= cn;
     if (i>=vl)
      {i-= cn;
       break;
      }
    }
   // When t is at or before the first key and a second key exists, the pair (0, cn) is used
   // instead. f then clamps to 0, giving the first key's value.
   if (i==0 && vl>cn) i= cn;
   m_cachei= i;
   int j= i - cn;
   float t0= j<0? 0: v[j];
   float t1= v[i];
   // Fraction of the way from key j to key i, clamped so that times outside the keys hold the end
   // values. For example, keys at 100 and 200 with t=150 give f=0.5.
   float f= (t-t0)/(t1-t0);
   if (f<0)
    f= 0;
   else if (f>1)
    f= 1;

   switch (m_propertyId)
    {case TRANSLATION:
      {float x1= v[i+1];
       float y1= v[i+2];
       float z1= v[i+3];
       if (j>=0)
        {float x0= v[j+1];
         float y0= v[j+2];
         float z0= v[j+3];
         x1= lerp(f,x0,x1);
         y1= lerp(f,y0,y1);
         z1= lerp(f,z0,z1);
        }
       p.setTranslation(x1,y1,z1);
      } break;

     case ORIENTATION:
      {float qx1= v[i+1];
       float qy1= v[i+2];
       float qz1= v[i+3];
       float qw1= v[i+4];
       if (j>=0)
        {float qx0= v[j+1];
         float qy0= v[j+2];
         float qz0= v[j+3];
         float qw0= v[j+4];
         qx1= lerp(f,qx0,qx1);
         qy1= lerp(f,qy0,qy1);
         qz1= lerp(f,qz0,qz1);
         qw1= lerp(f,qw0,qw1);
        }
       p.setOrientationQuat(qx1,qy1,qz1,qw1);
      } break;
    }
  }

 private static float lerp(float f, float a, float b)
  {return (b-a)*f+a;}
}
