/*
 * Holds the render state a mesh is drawn with: compositing, fog, material, polygon mode and a
 * texture. Texture index arguments are ignored, so every index reads and writes the same single
 * texture. setLayer stores nothing.
 */
package altaria.microedition.m3g;

public class Appearance extends Object3D
{
 public CompositingMode m_cm;
 public Fog m_fog;
 public Material m_material;
 public PolygonMode m_pm;
 public Texture2D m_texture;

 public Texture2D getTexture(int index){return m_texture;}
 public void setCompositingMode(CompositingMode cm){m_cm= cm;}
 public void setFog(Fog f){m_fog= f;}
 public void setLayer(int layer){}
 public void setMaterial(Material m){m_material= m;}
 public void setPolygonMode(PolygonMode polygonMode){m_pm= polygonMode;}
 public void setTexture(int i, Texture2D t){m_texture= t;}
}
