/*
 * Holds a light's mode, which defaults to DIRECTIONAL, and its color as RGBA floats that start at
 * white. The attenuation, intensity and spot setters store nothing.
 */
package altaria.microedition.m3g;

public class Light extends Node
{
 public static final int AMBIENT=	128;
 public static final int DIRECTIONAL=	129;
 public static final int OMNI=		130;
 public static final int SPOT=		131;

 float[] m_color= new float[4];
 int m_mode= DIRECTIONAL;

 public Light()
  {m_color[0]= m_color[1]= m_color[2]= m_color[3]= 1;}

 public void setAttenuation(float constant, float linear, float quadratic){}
 public void setColor(int argb)
  {m_color[0]= ((argb>>16)&255)/255f;
   m_color[1]= ((argb>>8) &255)/255f;
   // The top byte of argb is ignored, so m_color[3] stays at 1.
   m_color[2]= (argb      &255)/255f;
  }
 public void setIntensity(float intensity){}
 public void setMode(int mode){m_mode= mode;}
 public void setSpotAngle(float angle){}
 public void setSpotExponent(float exponent){}
}
