/*
 * A playing card drawn as one textured quad cut from a shared card-sheet texture. The constructor
 * picks the sheet cell for the suit and rank, faceDown switches to a back cell, and faceUp
 * restores the face. moveTo eases the card toward a target on each call and reports when it has
 * almost arrived. The first card built creates the static Appearance and strip array, and every
 * later card reuses them.
 */
package app;

import altaria.microedition.m3g.Appearance;
import altaria.microedition.m3g.Texture2D;
import altaria.microedition.m3g.TriangleStripArray;

import x.Xquads;

public class Card extends Xquads
{
 static final float DRAGZ= 1;
 static final int JACK= 9;
 static final int KING= 11;
 static final int ACE= 12;
 /**
  * Makes the card sizes 16.16 fixed-point numbers; for example, CARDWX is 2.5*65536=163840.
  */
 static final int INCHES= 0x10000;
 static final int CARDWX= (int)(2.5f*INCHES);
 static final int CARDHX= (int)(3.75f*INCHES);
 /**
  * Size in texels of one card cell in the sheet.
  */
 static final int TH= 168;
 static final int TW= 112;
 static final int TX= TW;
 static final int TY= TH;

 static Appearance m_ap;
 static TriangleStripArray m_tsa;

 int m_suit;
 int m_rank;
 float m_scale;
 float m_animate;
 boolean m_faceDown;
 boolean m_selected;

 public Card(int suit, int rank)
  {m_suit= suit;
   m_rank= rank;
   m_scale= 1;

   if (m_ap==null) loadAppearance();

   xQuadsInit(1,m_ap,m_tsa);
   setTexture(suit,rank);
  }

 void faceDown()
  {setTexture(3,13);
   m_faceDown= true;
  }

 void faceUp()
  {if (m_faceDown)
    {setTexture(m_suit,m_rank);
     m_faceDown= false;
    }
  }

 boolean isFaceDown()
  {return m_faceDown;}

 boolean moveTo(float x, float y, float z)
  {float z0= m_z;
   // The card rises by DRAGZ while it moves and never sits below the requested z.
   if (z0<DRAGZ) z0+= DRAGZ;
   if (z>z0) z0= z;
   // Covers 6*xTsec of the remaining gap per call; for example, if xTsec is 0.05, that is 30% of
   // the gap.
   float dt= 6*xTsec;
   float dx= x - m_x;
   float dy= y - m_y;
   setXyz(m_x + dt*dx,m_y + dt*dy,z0);

   if (dx<0) dx= -dx;
   if (dy<0) dy= -dy;

   // Arrival is judged on the gap before this step: true once |dx|+|dy| is under 0.3.
   return dx+dy<.3f;
  }

 void reset()
  {faceUp();
   setScale(1);
   m_selected= false;
  }

 void setScale(float s)
  {m_scale= s;
   m_mesh.setScale(s,s,1);
  }

 void setTexture(int suit, int rank)
  {int dx= CARDWX/128;
   int dy= CARDHX/128;

   int tx,ty;
   // Ranks below JACK come from rows indexed by suit. Face cards sit in rows 4 and 5, two suits
   // per row, with odd suits offset by four cells.
   if (rank<JACK)
    {tx= rank*TW;
     ty= suit*TH;
    }
   else
    {tx= (rank-JACK)*TW;   
     if ((suit&1)!=0) tx+= TW*4;
     ty= TH*4 + (suit>>1)*TH;
    }

   int ty1= ty+TH;
   setVertex(0,-dx,dy-1,0,tx,ty);
   setVertex(1,-dx,-dy,0,tx,ty1);
   tx+= TX;
   setVertex(2,dx-1,dy-1,0,tx,ty);
   setVertex(3,dx-1,-dy,0,tx,ty1);
   update(1/1024f,1/1024f,null);
  }

 static void loadAppearance()
  {
   m_ap= new Appearance();
   m_tsa= tsa(1);

   apAlpha(m_ap);

   Texture2D t= xLoadTexture("cards_112x168",1);
   m_ap.setTexture(0,t);
  }
}
