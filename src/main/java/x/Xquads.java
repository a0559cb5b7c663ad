/*
 * Builds a textured mesh of screen-aligned quads for drawing sprites and text in screen pixels.
 * Each quad is stored as four vertices. A vertex cursor (m_vi) and a pen (m_qx, m_qy) are shared
 * by add, seek and seekXy: add writes a quad at the pen and moves the pen right. tsa builds the
 * index strip, xQuadsInit sizes the mesh, and update uploads the written data.
 */
package x;

import altaria.microedition.m3g.Appearance;
import altaria.microedition.m3g.CompositingMode;
import altaria.microedition.m3g.PolygonMode;
import altaria.microedition.m3g.Texture2D;
import altaria.microedition.m3g.TriangleStripArray;

public class Xquads extends Xmesh
{
	public TriangleStripArray m_tsa;
	/**
	 * m_vi counts vertices, so it moves four per quad. m_qx and m_qy are the pen in top-down
	 * screen pixels. m_x0 through m_y1 hold the rectangle given to setPick.
	 */
	int
		m_x0, m_x1, m_y0, m_y1,
		m_qx, m_qy, m_vi;
	
	public void add( int tx0, int ty0, int tx1, int ty1, int sw, int sh )
	{
		int si = m_vi;
		// When the buffer is full, the quad is dropped and the pen stays where it is.
		if (si != m_vertexn)
		{
			int x = m_qx;
			// Flips to y-up coordinates. With xScreenHeight 320 and m_qy 0, the top edge is at 319
			// and the bottom edge at 319 - sh. The vertex order (top-left, bottom-left, top-right,
			// bottom-right) matches the strip's 0,1,2,3 for each quad.
			int y = xScreenHeight - 1 - m_qy;
			
			setVertex(si++, x,      y,      0, tx0, ty0 );
			setVertex(si++, x,      y - sh, 0, tx0, ty1 );
			setVertex(si++, x + sw,      y, 0, tx1, ty0 );
			setVertex(si++, x + sw, y - sh, 0, tx1, ty1 );
			
			m_vi = si;
			m_qx = x + sw;
		}
	}

	public static final Appearance apAlpha( Appearance ap )
	{
		CompositingMode m = new CompositingMode();
		m.setBlending( CompositingMode.ALPHA );
		m.setAlphaThreshold( 0.004f );
		ap.setCompositingMode( m );
		return ap;
	}
	
	public static final Appearance apTwoSided()
	{
		Appearance ap = new Appearance();
		PolygonMode p = new PolygonMode();
		p.setCulling( PolygonMode.CULL_NONE );
		ap.setPolygonMode( p );
		return ap;
	}
	
	public int getPos()
	{
		return m_vi >> 2;
	}
	
	public int getY()
	{
		return m_qy;
	}
	
	public void seek( int i, int x, int y )
	{
		m_vi = i*4;
		m_qx = x;
		m_qy = y;
	}
	
	public void seekXy( int x, int y )
	{
		m_qx = x;
		m_qy = y;
	}
	
	public void setPick( int x, int y, int w, int h )
	{
		m_x0 = x;
		m_y0 = y;
		m_x1 = x + w;
		m_y1 = y + h;
	}
	
	public void setTexture( Texture2D t )
	{
		m_appearance.setTexture(0, t );
	}
	
	public void setTexture( String s, int res )
	{
		Texture2D t = m_appearance.getTexture(0);
		if (t == null)
			m_appearance.setTexture(0, xLoadTexture(s, res));
		else t.setImage( xLoadImage(s) );
	}
	
	public void square( int i, int dx, int dy, int dz )
	{
		setVertex(i++, -dx,  dy,  dz,  0,  0 );
		setVertex(i++, -dx, -dy,   0,  0,  1 );
		setVertex(i++,  dx,  dy,  dz,  1,  0 );
		setVertex(i++,  dx, -dy,   0,  1,  1 );
	}
	
	// one strip for all quads, joined by two degenerate indices between quads
	public static final TriangleStripArray tsa( int nquads )
	{
		// For nquads 2, n is 10 and the indices are 0,1,2,3,3,4,4,5,6,7. nquads must be at least
		// 1.
		int n = nquads*6 - 2;
		int[] tindex = new int[ n ];
		int v = 0;
		for (int i = 0; ; )
		{
			tindex[i++] = v++;
			tindex[i++] = v++;
			tindex[i++] = v++;
			tindex[i++] = v;
			if (i == n)
				break;
			tindex[i++] = v++;
			tindex[i++] = v;
		}
		int[] stripLengths = { tindex.length };
		return new TriangleStripArray( tindex, stripLengths );
	}
	
	public void update( float tscale )
	{
		short[] v = m_vertex;
		int si = m_vi*3;
		for (int i = m_vi; i < m_vertexn; ++i)
			v[si++] = v[si++] = v[si++] = 0;
		update( tscale, 1, null );
	}
	
	public void update( float tscale, float vscale, float[] vbias )
	{
		m_texCoords.set( 0, m_vertexn, m_texturec );
		m_vb.setTexCoords(0, m_texCoords, tscale, null );
		m_vertexva.set( 0, m_vertexn, m_vertex );
		m_vb.setPositions(m_vertexva, vscale, vbias );
		m_mesh.setRenderingEnable(true);
	}
	
	public Xquads()
	{
	}

	public Xquads( int nquads, Appearance ap, TriangleStripArray tsar )
	{
		xQuadsInit(nquads, ap, tsar);
	}

	public void xQuadsInit( int nquads, Appearance ap, TriangleStripArray tsar )
	{
		if (ap == null)
			ap = new Appearance();
		if (tsar == null)
			tsar = tsa(nquads);
		xMeshInit(nquads*4, tsar, ap, true);
	}
}
