/*
 * Declares the services the platform layer supplies: keyed byte storage, resource streams, a
 * millisecond clock and waits, and image decoding or raw RGBA upload into Image2D. It also covers
 * mesh rendering with a camera and background, mesh disposal, ad and URL display, and audio
 * players created by filename.
 */
package x;

import java.io.InputStream;

import javax.microedition.media.Player;

import altaria.microedition.m3g.Appearance;
import altaria.microedition.m3g.Background;
import altaria.microedition.m3g.Camera;
import altaria.microedition.m3g.Image2D;
import altaria.microedition.m3g.IndexBuffer;
import altaria.microedition.m3g.Transform;
import altaria.microedition.m3g.VertexBuffer;

public interface Xsys 
{
	void xExited();

	// xStorage
	boolean xFileRead( String key, byte[] data);
	boolean xFileWrite( String key, byte[] data);

	// xResource
	InputStream xResOpen( String filename );
    
	// xSystem
	long xTimeMs();
    void xWait( int ms );

    // xTexture
	void xImageDecode( Image2D image, byte[] imgBytes );
	void xImageRgba( Image2D image, byte[] rgba, int w, int h );
    
	// xGraphics
	void xRenderBegin();
	void xRenderCamera( Camera camera );
	void xRenderClear( Background background );
	void xRenderEnd();
	void xRenderMesh(
		VertexBuffer vb,
		IndexBuffer indexBuffer,
		Appearance appearance,
		Transform t
		);
	/**
	 * Xsprites.del calls this after removing the mesh from its group.
	 */
	void xMeshDelete( Xmesh mesh );
    
    // xCommerce
    
    void xAds( boolean on );
	void xUrlShow( String url );
	
	// xSound

	Player xAudioCreate( String filename );
	boolean xAudioIsPlaying( Player player );
	void xAudioStart( Player player );
	void xAudioStop( Player player );
}
