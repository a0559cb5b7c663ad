/*
 * Holds a texture's image, filter modes and wrap modes, starting at nearest filtering on the base
 * level with repeat in both directions. The setters store values unchecked, and the inherited
 * m_update flag is raised only through setImage.
 */
package altaria.microedition.m3g;

public class Texture2D extends Transformable
{
 public static final int FILTER_BASE_LEVEL=	208;
 public static final int FILTER_LINEAR=	209;
 public static final int FILTER_NEAREST=	210;
 public static final int WRAP_REPEAT=	241;

 Image2D m_image;
 int m_imageFilter= FILTER_NEAREST;
 int m_levelFilter= FILTER_BASE_LEVEL;
 int m_wrapS= WRAP_REPEAT;
 int m_wrapT= WRAP_REPEAT;

 Texture2D(){}

 /**
  * Goes through setImage, so a texture built with an image is flagged for upload too.
  */
 public Texture2D(Image2D image){setImage(image);}

 /**
  * Blending and the blend colour have no effect: the renderer always modulates.
  */
 public void setBlendColor(int rgb){}
 public void setBlending(int func){}

 public void setFiltering(int levelFilter, int imageFilter)
  {m_levelFilter= levelFilter;
   m_imageFilter= imageFilter;
  }

 // A new image on a live texture is uploaded again.
 public void setImage(Image2D image)
  {m_image= image;
   m_update= true;
  }

 public void setWrapping(int wrapS, int wrapT)
  {m_wrapS= wrapS;
   m_wrapT= wrapT;
  }
}
