/*
 * Draws sprites and bitmap-font text from one texture atlas into Xquads meshes held under a single
 * Group. open loads the atlas texture from filename plus "_g", reads filename plus ".bin" as x, y,
 * w, h records (one per sprite id), and then derives the font metrics. newSprite or setCurrent
 * selects the current Xquads. show, showChar, box and the text helpers append quads at that mesh's
 * pen, and update uploads it. Glyph ids start at m_fontIndex and follow character order from '!'.
 */
package x;

import java.io.IOException;
import java.io.InputStream;

import altaria.microedition.m3g.Appearance;
import altaria.microedition.m3g.CompositingMode;
import altaria.microedition.m3g.Group;
import altaria.microedition.m3g.Node;

public class Xsprites extends X
{
	Appearance m_ap;
	boolean m_changed;
	String m_filename;
	public Group m_group = new Group();
	public int m_fontHeight;
	int
		m_fontIndex, m_fontKern, m_spaceWidth, m_n;
	InputStream m_in;
	Xquads m_quad;
	/**
	 * Holds four shorts per sprite id: texture x, y, width and height. Id 3 therefore starts at
	 * index 12.
	 */
	short[] m_xywh;
	float m_tscale;
	
	public void add( Xquads q )
	{
		m_group.addChild( q.m_mesh );
	}
	
	public void box( int w, int h )
	{
		// The RADIUS sprite is the box corner tile.
		int tx0 = m_xywh[RADIUS << 2];
		int ty0 = m_xywh[(RADIUS << 2) + 1];
		int tw = getWidth( RADIUS );
		int th = getHeight( RADIUS );
		int tx1 = tx0 + tw;
		int ty1 = ty0 + th;
		
		Xquads q = m_quad;
		int mx = w - (tw << 1);
		int my = h - (th << 1);
		// One texel near the corner tile's lower right is stretched over the edges and the centre.
		// The right and bottom corners mirror the tile by swapping texture coordinates. For w 100,
		// h 60 and an 8 by 8 tile, the edges span 84 and the centre is 100 by 44, using seven
		// quads.
		int sx = tx1 - 2;
		int sy = ty1 - 2;
		q.add( tx0, ty0, tx1, ty1, tw, th );   // ul
		q.add( sx, sy, sx+1, sy+1, mx, th );   //  u
		q.add( tx1, ty0, tx0, ty1, tw, th );   // ur
		seekXy( 0, th );
		q.add( sx, sy, sx+1, sy+1, w,  my );   //  c
		seekXy( 0, th + my );
		q.add( tx0, ty1, tx1, ty0, tw, th );   // dl
		q.add( sx, sy, sx+1, sy+1, mx, th );   //  d
		q.add( tx1, ty1, tx0, ty0, tw, th );   // dr
	}
	
	public int charToId( char c )
	{
		// Character 33, '!', maps to m_fontIndex, so '"' maps to m_fontIndex + 1.
		return m_fontIndex + c - 33;
	}
	
	public int charWidth( char c )
	{
		// Uses the same advance as showChar, which draws each glyph and then steps back by
		// m_fontKern.
		return (c <= ' ') ? m_spaceWidth : getWidth( charToId(c) ) - m_fontKern;
	}
	
	public void del( Xquads q )
	{
		removeQ( q );
		m_sys.xMeshDelete( q );
	}
	
	public void disposeAll()	// removes children whose user ID is not 0
	{
		Group g = m_group;
		// i only advances when a child stays, because a removal shifts the next child into slot i.
		for (int i = 0, n = g.getChildCount(); i < n;)
		{
			Node p = g.getChild( i );
			if (p.getUserID() != 0)
			{
				g.removeChild( p );
				--n;
			}
			else ++i;
		}
	}
	
	public int getFontHeight()
	{
		return m_fontHeight;
	}
	
	public int getHeight( int id )
	{
		return m_xywh[ (id << 2) + 3 ];
	}
	
	public int getWidth( int id )
	{
		return m_xywh[ (id << 2) + 2 ];
	}

	public Xquads newSprite( int nquads )
	{
		Xquads q = new Xquads(nquads, m_ap, null);
		m_group.addChild(q.m_mesh);
		m_quad = q;
		return q;
	}

	public void open( String filename, float tscale )
	{
		m_tscale = tscale;
		loadAppearance( filename );
		StringBuffer b = new StringBuffer();
		b.append( filename );
		b.append( ".bin" );
		try
		{
			m_in = xResOpen(b);
			// Without a .bin resource, the method returns here and the font metrics are not
			// computed.
			if (m_in == null)
				return;

			m_xywh = new short[800];
			int i = 0;
			for (;;)
			{
				short c = readShort();
				// At end of stream, read returns -1 for both bytes, and (-1 << 8) | -1 is -1, so
				// end of file also ends the loop. The array holds at most 200 records.
				if (c == -1)
					break;
				m_xywh[ i++ ] = c;
				m_xywh[ i++ ] = readShort();
				m_xywh[ i++ ] = readShort();
				m_xywh[ i++ ] = readShort();
			}
			m_in.close();
			m_n = i >> 2;
		}
		catch (IOException e) {}
		m_fontHeight = getHeight( m_fontIndex );
		// The space width is taken from the width of 'i'. Fonts taller than 20 get two pixels of
		// kerning and a line step eight pixels shorter.
		m_spaceWidth = getWidth( charToId('i') );
		if (m_fontHeight > 20)
		{
			m_fontKern = 2;
			m_fontHeight -= 8;
		}
		else m_fontKern = 1;
		m_in = null;
	}
	
	private short readShort() throws IOException
	{
		return (short) ((m_in.read() << 8) | m_in.read());
	}
	
	public void removeQ( Xquads q )
	{
		remove( q.m_mesh );
	}
	
	public void remove( Node p )
	{
		m_group.removeChild( p );
	}
	
	public void seek( int si, int x, int y )
	{
		m_quad.seek(si, x, y);
	}
	
	public void seekXy( int x, int y )
	{
		m_quad.seekXy(x, y);
	}
	
	public void setCurrent( Xquads p )
	{
		m_quad = p;
	}

	public void show( int id )
	{
		int i = id << 2;
		int tx0 = m_xywh[ i ];
		int ty0 = m_xywh[ i+1 ];
		int w = m_xywh[ i+2 ];
		int h = m_xywh[ i+3 ];
		m_quad.add(tx0, ty0,  tx0+w, ty0+h,  w, h);
	}

	public void show( int id, int w, int h )
	{
		int i = id << 2;
		int tx0 = m_xywh[ i ];
		int ty0 = m_xywh[ i+1 ];
		int tw = m_xywh[ i+2 ];
		int th = m_xywh[ i+3 ];
		m_quad.add(tx0, ty0,  tx0+tw, ty0+th,  w, h);
	}
    
	public void show( String s )
	{
		for (int i = 0, n = s.length(); i < n; ++i)
			showChar( s.charAt(i) );
	}
    
	public void show( StringBuffer s, int lm )
	{
		for (int i = 0, n = s.length(); i < n; ++i)
		{
			char c = s.charAt(i);
			if (c == ' ')
				m_quad.m_qx += m_spaceWidth;
			else if (c == '\n')
			{
				m_quad.m_qx = lm;
				m_quad.m_qy += m_fontHeight;
			}
			else showChar( c );
		}
	}
    
	public void show( StringBuffer s, int i, int lm, int height )
	{
		for (int n = s.length(); i < n;)
		{
			char c = s.charAt(i++);
			if (c == '\n')
			{
				m_quad.m_qy += m_fontHeight;
				// Stops at the first line break that would start a line at or below height. The
				// caller gets no index back.
				if (m_quad.m_qy >= height)
					break;
				m_quad.m_qx = lm;
			}
			else showChar( c );
		}
	}
    
	public void showCenter( String s, int w )
	{
		// For w 240 and a string 100 wide, the pen starts at x 70. Afterwards the pen moves down
		// one line, but x is not reset.
		m_quad.m_qx = (w - stringWidth( s )) >> 1;
		show( s );
		m_quad.m_qy += m_fontHeight;
	}

	public void showChar( char c )			// characters below '!' other than ' ' and '\n' are skipped
	{
		if (c == ' ')
			m_quad.m_qx += m_spaceWidth;
		else if (c == '\n')
		{
			m_quad.m_qx = 0;
			m_quad.m_qy += m_fontHeight;
		}
		else if (c >= '!')
		{
			show( charToId(c) );
			m_quad.m_qx -= m_fontKern;
		}
	}
	
	public void showInt( int n )
	{
		if (n >= 10)
		{
			showInt( n / 10 );
			n %= 10;
		}
		// Recursion shows the most significant digit first, so 123 draws 1, 2, 3. The glyph for
		// '0' sits 15 glyphs after '!'. n is assumed to be non-negative.
		show( m_fontIndex + n + ('0' - '!') );
	}

	public int stringWidth( String s )
	{
		int w = 0;
		for (int i = 0; i < s.length(); ++i)
			w += charWidth( s.charAt(i) );
		return w;
	}
	
	private void loadAppearance( String filename )
	{
		Appearance ap = new Appearance();
		CompositingMode m = new CompositingMode();
		m.setBlending(CompositingMode.ALPHA);
		m.setAlphaThreshold( 0.004f );
		// Depth test and depth write are off, so sprites are layered in the order they are drawn.
		m.setDepthTestEnable( false );
		m.setDepthWriteEnable( false );
		ap.setCompositingMode(m);
		StringBuffer b = new StringBuffer(filename);
		b.append("_g");
		ap.setTexture( 0, xLoadTexture(b.toString(), 0) );
		m_ap = ap;
	}
	
	public void update()
	{
		// Only the current mesh is uploaded.
		m_quad.update(m_tscale);
	}
}
