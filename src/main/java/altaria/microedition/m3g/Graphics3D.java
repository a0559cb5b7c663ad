package altaria.microedition.m3g;

import javax.microedition.lcdui.Graphics;

import x.X;

public class Graphics3D
{
 public static final int OVERWRITE=	1;
 static Graphics3D m_instance;

 float m_alpha;

 public Graphics3D(){}

 // Begins rendering into a given Graphics object.
 public void bindTarget(Graphics g, boolean clear, int hints)
  {X.m_sys.xRenderBegin();}

 public void clear(Background p)
  {X.m_sys.xRenderClear(p);}

 /**
  * A single shared instance, created on first use.
  */
 public static Graphics3D getInstance()
  {if (m_instance==null) m_instance= new Graphics3D();
   return m_instance;
  }

 public void releaseTarget()
  {X.m_sys.xRenderEnd();}

 // Renders the subtree starting at the specified group node.
 public void render(Group g, Transform t){g.render(t,1);}

 // Draws the specified VertexBuffer and IndexBuffer
 // with the specified Appearance and transformation.
 public void render(VertexBuffer vb, IndexBuffer ib, Appearance ap, Transform t)
  {X.m_sys.xRenderMesh(vb,ib,ap,t);}

 // Render a world from the active Camera node. 
 public void render(World w)
  {Camera cam= w.getActiveCamera();
   setCamera(cam,null);
   clear(w.getBackground());
   Transform t= new Transform();
   cam.getCompositeTransform(t);
   t.invert();
   w.render(t,1);
  }

 // Sets the camera used for rendering; the transformation is not used.
 public void setCamera(Camera cam, Transform t)
  {X.m_sys.xRenderCamera(cam);}

 /**
  * Lights and viewport are ignored.
  */
 public void setLight(int index, Light light, Transform transform){}
 public void setViewport(int x, int y, int w, int h){}
}
