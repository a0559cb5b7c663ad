/*
 * Holds per-fragment blending and buffer-write settings behind plain getters and setters. Blending
 * starts as REPLACE, depth testing and all writes start enabled, and the alpha threshold and depth
 * offsets start at zero. Values are stored as given, with no range checks. Depth offset units can
 * be set but has no getter.
 */
package altaria.microedition.m3g;

public class CompositingMode extends Object3D
{
 /**
  * Blending mode codes accepted by setBlending and returned by getBlending.
  */
 public static final int ALPHA= 64;
 public static final int ALPHA_ADD= 65;
 public static final int MODULATE= 66;
 public static final int MODULATE_X2= 67;
 public static final int REPLACE= 68;

 int m_blending= REPLACE;
 float alphaThreshold= 0;
 float depthOffsetFactor= 0;
 float depthOffsetUnits= 0;
 boolean depthTestEnabled= true;
 boolean depthWriteEnabled= true;
 boolean colorWriteEnabled= true;
 boolean alphaWriteEnabled= true;

 public float getAlphaThreshold(){return alphaThreshold;}
 public int getBlending(){return m_blending;}
 public boolean isDepthTestEnabled(){return depthTestEnabled;}
 public boolean isDepthWriteEnabled(){return depthWriteEnabled;}
 public boolean isColorWriteEnabled(){return colorWriteEnabled;}
 public void setAlphaWriteEnable(boolean awe){alphaWriteEnabled= awe;}
 public boolean isAlphaWriteEnabled(){return alphaWriteEnabled;}
 public void setBlending(int b){m_blending= b;}
 public void setColorWriteEnable(boolean cwe){colorWriteEnabled= cwe;}
 public float getDepthOffsetFactor(){return depthOffsetFactor;}
 public void setAlphaThreshold(float at){alphaThreshold= at;}
 public void setDepthOffsetFactor(float f){depthOffsetFactor= f;}
 public void setDepthOffsetUnits(float f){depthOffsetUnits= f;}
 public void setDepthTestEnable(boolean dte){depthTestEnabled= dte;}
 public void setDepthWriteEnable(boolean dwe){depthWriteEnabled= dwe;}
}
