/*
 * Keeps just a culling and a shading mode, starting at back-face culling and smooth shading; both
 * setters store any int unchecked, and the remaining switches drop their argument.
 */
package altaria.microedition.m3g;

public class PolygonMode extends Object3D
{
 public static final int CULL_BACK=	160;
 public static final int CULL_NONE=	162;
 public static final int SHADE_SMOOTH=	165;

 int m_culling= CULL_BACK;
 int m_shading= SHADE_SMOOTH;

 public void setCulling(int mode){m_culling= mode;}
 public void setShading(int mode){m_shading= mode;}
 /**
  * Winding and the lighting and perspective switches have no effect.
  */
 public void setLocalCameraLightingEnable(boolean enable){}
 public void setPerspectiveCorrectionEnable(boolean enable){}
 public void setTwoSidedLightingEnable(boolean enable){}
 public void setWinding(int mode){}
}
