/*
 * Records an image's format and size. The form that takes a byte array is marked immutable and
 * passes the pixels and dimensions to X.m_sys.xImageRgba. The size-only form is marked mutable and
 * passes nothing on.
 */
package altaria.microedition.m3g;

import java.nio.ByteBuffer;

import x.X;

public class Image2D extends Object3D
{
 /**
  * Pixel format codes stored in m_format.
  */
 public static final int ALPHA=			96;
 public static final int LUMINANCE=		97;
 public static final int LUMINANCE_ALPHA=	98;
 public static final int RGB=			99;
 public static final int RGBA=			100;

 int m_format;
 public int m_height;
 boolean m_isMutable;
 ByteBuffer m_rgb;
 public int m_width;

 void create(int format, int width, int height)
  {m_isMutable= true;
   m_format = format;
   m_width= width;
   m_height= height;
  }

 void create(int format, int width, int height, byte[] image)
  {m_isMutable= false;
   m_format= format;
   m_width= width;
   m_height= height;
   X.m_sys.xImageRgba(this,image,width,height);
  }

 Image2D(){}

 public Image2D(int format, int width, int height)
  {create(format,width,height);}

 public Image2D(int format, int width, int height, byte[] image)
  {create(format,width,height,image);}
}
