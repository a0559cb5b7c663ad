/*
 * Stores a clear color both as the packed RGB integer and as red, green and blue floats in the
 * range 0..1. The crop, depth clear, image and image mode setters store nothing.
 */
package altaria.microedition.m3g;

public class Background extends Object3D
{
 public float m_b;
 int m_color;
 public float m_g;
 public float m_r;

 boolean m_colorClearEnabled= true;

 public int getColor(){return m_color;}

 public void setColor(int rgb)
  {m_color= rgb;
   // For example, 0xFF8000 gives r=1, g=128/255≈0.502 and b=0.
   m_r= ((rgb>>16)&255)/255f;
   m_g= ((rgb>>8) &255)/255f;
   m_b= ((rgb)    &255)/255f;
  }

 public void setColorClearEnable(boolean on){m_colorClearEnabled= on;}
 public void setCrop(int x, int y, int w, int h){}
 public void setDepthClearEnable(boolean enable){}
 public void setImage(Image2D img){} 
 public void setImageMode(int modex, int modey){}
}
