/*
 * Keeps the world's active camera and background; each getter returns what was last set, and null
 * before that.
 */
package altaria.microedition.m3g;

public class World extends Group
{
 Camera m_camera;
 Background m_background;

 public Camera getActiveCamera(){return m_camera;}
 public Background getBackground(){return m_background;}
 public void setActiveCamera(Camera camera){m_camera= camera;}
 public void setBackground(Background background){m_background= background;}
}
