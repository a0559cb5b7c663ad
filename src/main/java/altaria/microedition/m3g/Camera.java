/*
 * Holds the perspective values setPerspective stores; nothing here checks their ranges or reads
 * them back.
 */
package altaria.microedition.m3g;

public class Camera extends Node
{
 float m_fovy;
 float m_ratio;
 float m_near;
 float m_far;

 public void setPerspective(float fovy, float aspectRatio, float near, float far)
  {m_fovy= fovy;
   m_ratio= aspectRatio;
   m_near= near;
   m_far= far;
  }
}
