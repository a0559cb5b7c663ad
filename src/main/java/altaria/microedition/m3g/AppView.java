/*
 * Backs the Xsys platform interface with an Android SurfaceView. It turns key, touch and trackball
 * input into Xevent entries, maps audio, file, image, URL and resource requests onto Android APIs,
 * and draws meshes with OpenGL ES 1.1 buffer objects over an EGL display, context and window
 * surface that it manages itself. A frame runs in order: xRenderBegin builds the EGL state on
 * demand and sets m_paint, then xRenderClear, xRenderCamera and xRenderMesh draw, and xRenderEnd
 * swaps buffers and clears m_paint. The SurfaceHolder callbacks reset m_glInit and m_glInitSurface
 * so the next xRenderBegin rebuilds what is stale, and surfaceDestroyed waits for m_paint to drop.
 * Buffers and textures record the m_glGen they were made under, and glStart bumps m_glGen, so
 * after a new context each object is regenerated and re-uploaded the next time it is drawn.
 */
package altaria.microedition.m3g;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.MediaPlayer;
import android.media.SoundPool;
import android.net.Uri;
import android.opengl.GLU;
import android.opengl.GLUtils;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import com.google.ads.AdRequest;
import com.google.ads.AdView;

import java.io.InputStream;
import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.nio.FloatBuffer;
import java.nio.ShortBuffer;

import javax.microedition.khronos.egl.EGL10;
import javax.microedition.khronos.egl.EGL11;
import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.egl.EGLContext;
import javax.microedition.khronos.egl.EGLDisplay;
import javax.microedition.khronos.egl.EGLSurface;
import javax.microedition.khronos.opengles.GL10;
import javax.microedition.khronos.opengles.GL11;
import javax.microedition.media.Player;

import x.Xcanvas;
import x.Xevent;
import x.Xmesh;
import x.Xmidlet;
import x.Xsound;
import x.Xsys;

/**
 * init registers the view as x.X.m_sys and as its own surface callback, and each MediaPlayer made
 * in xAudioCreate reports completion to it.
 */
public class AppView extends SurfaceView implements Xsys, SurfaceHolder.Callback, MediaPlayer.OnCompletionListener
{
	/**
	 * When true, glStart asks EGL for a 16-bit depth buffer; when false, the attribute list starts
	 * with EGL_NONE and so ends at once.
	 */
	static final boolean DEPTH = true;
	static final boolean FLOAT_NORMALS = false;
	static final boolean SPOOL = false;

	public boolean m_ads;
	public AdView m_adView;
	Xmidlet m_midlet;
	CompositingMode m_cmDefault;
	PolygonMode m_pmDefault;
	SurfaceHolder m_surfaceHolder;
	Activity m_activity;
	public AdRequest m_adRequest;
	
	@Override
	public void xAds(boolean enable)
	{
		// Acts only when the value changes and an AdView is attached, so repeated calls with the
		// same value do nothing.
		if (m_ads != enable && m_adView != null)
		{
			m_ads = enable;

			// Views must be changed on the UI thread, so the change is posted; the Runnable reads
			// m_ads when it runs, not when it is posted.
			m_activity.runOnUiThread(new Runnable()
			{
				public void run()
				{
					m_adView.setVisibility(m_ads ? VISIBLE : INVISIBLE);
					if (!m_ads)
						m_adView.loadAd(m_adRequest);
				}
			});
		}
	}

	public AppView(Context context, Xmidlet midlet)
	{
		super(context);
		// The context must be an Activity, or this cast throws ClassCastException.
		m_activity = (Activity)context;
		init(midlet);
	}

	// converte keycode para tecla (1 esquerda, 2 direita, 3 cima, 4 baixo, 5 fogo, 6 voltar/menu)
	private int keyMap(int keycode, KeyEvent e)
	{
		int key;
		switch (keycode)
		{
			case KeyEvent.KEYCODE_DPAD_CENTER:
			case KeyEvent.KEYCODE_ENTER:
				key = x.X.KEY_A;
				break;
			case KeyEvent.KEYCODE_DPAD_LEFT:
				key = x.X.KEY_LEFT;
				break;
			case KeyEvent.KEYCODE_DPAD_RIGHT:
				key = x.X.KEY_RIGHT;
				break;
			case KeyEvent.KEYCODE_DPAD_UP:
				key = x.X.KEY_UP;
				break;
			case KeyEvent.KEYCODE_DPAD_DOWN:
				key = x.X.KEY_DOWN;
				break;
			case KeyEvent.KEYCODE_BACK:
			case KeyEvent.KEYCODE_MENU:
				key = x.X.KEY_B;
				break;
			// Any other key falls back to its Unicode character; keys without one give 0, which
			// onKeyDown and onKeyUp report as unhandled so Android processes them.
			default:
				key = (char)e.getUnicodeChar();
				break;
		}

		return key;
	}

	@Override
	public void onCompletion(MediaPlayer mp)
	{
		// Walks the Xsound.m_sounds linked list to find the sound whose Player wraps the finished
		// MediaPlayer, reports endOfMedia to the first match, and does nothing if none matches.
		for (Xsound sound = Xsound.m_sounds; sound != null; sound = sound.m_next)
		{
			Player player = sound.m_player;
			if (player != null && player.m_object == mp)
			{
				sound.playerUpdate(player, "endOfMedia", null);
				break;
			}
		}
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent msg)
	{
		boolean handled = false;
		int key = keyMap(keyCode, msg);
		// Mapped keys are queued as presses and consumed by returning true; BACK and MENU map to
		// KEY_B, so they reach the game and not the system.
		if (key != 0)
		{
			Xevent.xEventAdd(key, true, 0, 0, 0, 0);
			handled = true;
		}

		return handled;
	}

	@Override
	public boolean onKeyUp(int keyCode, KeyEvent msg)
	{
		boolean handled = false;
		int key = keyMap(keyCode, msg);
		if (key != 0)
		{
			Xevent.xEventAdd(key, false, 0, 0, 0, 0);
			handled = true;
		}

		return handled;
	}

	/**
	 * Drag threshold in pixels: a move is reported only when it goes past this distance on at
	 * least one axis.
	 */
	static final int DRAGMIN = 4;

	/**
	 * Anchor for drag deltas, set on touch down and after each reported drag, so small moves add
	 * up until one passes DRAGMIN.
	 */
	int m_dragx;
	int m_dragy;
	/**
	 * Cleared on each touch down and set by the first drag reported after it.
	 */
	boolean m_dragged;
	
	float m_trackx;
	float m_tracky;
	
	@Override
	public boolean onTouchEvent(MotionEvent event)
	{
		int action = event.getAction();
		int dx;
		int dy;
		int px = (int)event.getX();
		int py = (int)event.getY();
		
		switch (action)
		{
		case MotionEvent.ACTION_DOWN:
			m_dragged = false;
			m_dragx = px;
			m_dragy = py;
			Xevent.xEventAdd(x.X.KEY_TOUCH, true, px, py, 0, 0);
			break;
		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_CANCEL:
			// Release and cancel are both queued as KEY_UNTOUCH with the pressed flag true.
			Xevent.xEventAdd(x.X.KEY_UNTOUCH, true, px, py, 0, 0);
			break;
		case MotionEvent.ACTION_MOVE:
			dx = px - m_dragx;
			// dy is taken as anchor minus current so an upward finger move is positive; a drag
			// from (100,200) to (103,190) gives dx 3 and dy 10, which passes DRAGMIN, queues
			// KEY_DRAG and moves the anchor to (103,190).
			dy = m_dragy - py;
			if (dx < -DRAGMIN || dx > DRAGMIN || dy < -DRAGMIN || dy > DRAGMIN)
			{
				Xevent.xEventAdd(x.X.KEY_DRAG, true, px, py, dx, dy);
				m_dragx = px;
				m_dragy = py;
				m_dragged = true;
			}
			break;
		}

		// Sleeps 16 ms on the thread delivering the event before returning, which slows how fast
		// further touch events arrive.
		SystemClock.sleep(16);

		return true;
	}

	@Override
	public boolean onTrackballEvent(MotionEvent event)
	{
		// Scales the fractional trackball deltas into whole units.
		float trackFactor = 6;
		
		switch (event.getAction())
		{
		case MotionEvent.ACTION_DOWN:
			Xevent.xEventAdd(x.X.KEY_A, true, 0, 0, 0, 0);
			break;
		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_CANCEL:
			Xevent.xEventAdd(x.X.KEY_A, false, 0, 0, 0, 0);
			break;
		case MotionEvent.ACTION_MOVE:
			// Movement is queued with key 0 and the deltas in the last two slots, y negated so
			// that up is positive; x 0.5 and y -0.25 give 3 and 1 after truncation.
			Xevent.xEventAdd(0, false, 0, 0, (int)(trackFactor * event.getX()), (int)(-trackFactor * event.getY()));
			break;
		}

		return true;
	}

	/**
	 * xRenderBegin starts a frame only while the window has focus.
	 */
	boolean m_focus;

	@Override
	public void onWindowFocusChanged(boolean hasWindowFocus)
	{
		super.onWindowFocusChanged(hasWindowFocus);
		m_focus = hasWindowFocus;
	}
	
	/**
	 * While true, xRenderBegin starts no frame.
	 */
	boolean m_pause;

	public void init(Xmidlet midlet)
	{
		m_midlet = midlet;
		// Published first so that code reached from the later steps can already reach the platform
		// through x.X.m_sys.
		x.X.m_sys = this;

		Xevent.init();

		setFocusable(true);

		SurfaceHolder holder = getHolder();
		holder.addCallback(this);
		holder.setType(SurfaceHolder.SURFACE_TYPE_GPU);

		// Fallbacks that xRenderMesh uses when an Appearance carries no CompositingMode or
		// PolygonMode; m_t is the scratch matrix it reuses for each mesh.
		m_cmDefault = new CompositingMode();
		m_pmDefault = new PolygonMode();
		m_t = new Transform();
	}

	// pausa/retoma app/jogo
	public void pause(boolean enable)
	{
		// true pauses the midlet and false resumes it through startApp.
		if (enable)
			m_midlet.pauseApp();
		else
			m_midlet.startApp();
	}

	// inicia app/jogo
	public void start()
	{
		m_midlet.startApp();
	}

	// encerra app/jogo
	public void stop()
	{
		m_midlet.destroyApp(true);
	}

	SoundPool m_audioPool;

	// prepara para executar audio
	@Override
	public Player xAudioCreate(String filename)
	{
		MediaPlayer audio = null;

		try
		{
			Resources res = m_activity.getResources();
			// Unlike xResOpen, the name goes to getIdentifier as given, with no leading slash or
			// extension removed.
			int i = res.getIdentifier(filename, "raw", m_activity.getPackageName());
			audio = MediaPlayer.create(m_activity, i);
			// MediaPlayer.create returns null on failure, so this line then throws and the catch
			// leaves audio null; callers get a null Player for any failure.
			audio.setOnCompletionListener(this);
		}
		catch (Throwable t)
		{
		}

		Player player = null;
		if (audio != null)
		{
			player = new Player();
			player.m_object = audio;
		}

		return player;
	}

	// checa se audio esta rodando 
	@Override
	public boolean xAudioIsPlaying(Player player)
	{
		// player must be non-null and wrap a MediaPlayer from xAudioCreate.
		MediaPlayer audio = (MediaPlayer)player.m_object;
		return audio.isPlaying();
	}

	// executa audio 
	@Override
	public void xAudioStart(Player player)
	{
		MediaPlayer audio = (MediaPlayer)player.m_object;
		// A sound that is already playing keeps running rather than restarting; exceptions from
		// start, such as a call on a released player, are swallowed.
		if (!audio.isPlaying())
		{
			try
			{
				audio.start();
			}
			catch (Throwable t)
			{
			}
		}
	}

	// para audio
	@Override
	public void xAudioStop(Player player)
	{
		MediaPlayer audio = (MediaPlayer)player.m_object;
		// Xsound drops a stopped player and builds a new one for the next play.
		audio.stop();
		// After release this MediaPlayer cannot be used again, so no later call may pass this
		// Player.
		audio.release();
	}

	// finaliza app/jogo
	@Override
	public void xExited()
	{
		// Tears down the surface, context and display before the Activity is finished.
		glFinish();
		m_activity.finish();
	}

	// le arquivo
	@Override
	public boolean xFileRead(String filename, byte[] data)
	{
		boolean res = false;

		try
		{
			// Reads from the app's private storage with one read call of up to data.length bytes,
			// so the caller sizes data; a missing file or any I/O error returns false.
			InputStream file = m_activity.openFileInput(filename);
			file.read(data, 0, data.length);
			file.close();
			res = true;
		}
		catch (Throwable t)
		{
		}

		return res;
	}

	// escreve arquivo
	@Override
	public boolean xFileWrite(String filename, byte[] data)
	{
		boolean res = false;

		try
		{
			// MODE_PRIVATE replaces any existing file of that name, and only this app can read it.
			OutputStream file = m_activity.openFileOutput(filename, Context.MODE_PRIVATE);
			file.write(data, 0, data.length);
			file.close();
			res = true;
		}
		catch (Throwable t)
		{
		}

		return res;
	}

	// decodifica compactado/PNG
	@Override
	public void xImageDecode(Image2D image2d, byte[] data)
	{
		// The Bitmap decoded here becomes m_impl, which xRenderMesh later uploads as a texture.
		Bitmap image = BitmapFactory.decodeByteArray(data, 0, data.length, null);

		int w = image.getWidth();
		int h = image.getHeight();
		if (image.getConfig() == Bitmap.Config.ARGB_8888)
		{
			image2d.m_format = Image2D.RGBA;
			// ARGB_8888 images 1024 or more wide are halved when either screen side is under 480;
			// a 1024x512 image on a 320x480 screen becomes 512x256.
			if (w >= 1024 && (x.X.xScreenWidth < 480 || x.X.xScreenHeight < 480))
			{
				w >>= 1;
				h >>= 1;
				image = Bitmap.createScaledBitmap(image, w, h, true);
			}
		}
		else
			image2d.m_format = Image2D.RGB;

		image2d.m_width = w;
		image2d.m_height = h;
		image2d.m_impl = image;
	}

	// converte pixelmap RGB/RGBA para Bitmap
	@Override
	public void xImageRgba(Image2D image2d, byte[] imagemap, int width, int height)
	{
		Bitmap image;
		int r;
		int g;
		int b;
		int a;
		int i;
		int p = 0;
		// imagemap must hold 3 bytes per pixel for RGB or 4 for RGBA, in R, G, B, A order, row by
		// row.
		int[] pixels = new int[width * height];

		if (image2d.m_format == Image2D.RGB)
		{
			for (i = 0; i < pixels.length; i++)
			{
				r = imagemap[p++] & 255;
				g = imagemap[p++] & 255;
				b = imagemap[p++] & 255;
				// Alpha stays 0 here, and RGB_565 stores no alpha; bytes 255, 128, 0 pack to
				// 0x00FF8000.
				pixels[i] = (r << 16) | (g << 8) | b;
			}
			image = Bitmap.createBitmap(pixels, width, height, Bitmap.Config.RGB_565);
		}
		else
		{
			for (i = 0; i < pixels.length; i++)
			{
				r = imagemap[p++] & 255;
				g = imagemap[p++] & 255;
				b = imagemap[p++] & 255;
				a = imagemap[p++] & 255;
				pixels[i] = (a << 24) | (r << 16) | (g << 8) | b;
			}
			image = Bitmap.createBitmap(pixels, width, height, Bitmap.Config.ARGB_8888);
			// Any format other than RGB is read as four bytes per pixel and stored as RGBA.
			image2d.m_format = Image2D.RGBA;
		}
		
		image2d.m_impl = image;
	}

	/**
	 * The render calls set and clear this while surfaceDestroyed polls it, so volatile makes each
	 * change visible across threads.
	 */
	volatile boolean m_paint;

	// inicia renderizacao (cria contexto/surface GL se preciso)
	@Override
	public void xRenderBegin()
	{
		// If any condition fails, m_paint stays false and every other xRender call returns without
		// drawing.
		if (m_surfaceHolder != null && m_focus && !m_pause)
		{
			m_paint = true;
			if (m_glInit == false)
			{
				// Any leftover display, context or surface is torn down before glStart builds new
				// ones; glStart clears m_glInitSurface, so a new window surface follows below.
				glFinish();
				m_glInit = true;
				glStart();
			}

			if (m_glInitSurface == false)
			{
				glInitSurface();
				m_glInitSurface = true;
			}
		}
	}

	// libera buffers
	@Override
	public void xMeshDelete(Xmesh mesh)
	{
		// Resetting m_init to 0 marks the buffers stale: m_glGen is at least 1 once glStart has
		// run, so the next draw generates new names and uploads again.
		VertexBuffer vb = mesh.m_mesh.m_vb;
		if (vb != null && m_width > 240 && m_height > 240) // glFinish() no smallscreen
		{
			glFreeVa(vb.m_verts);
			glFreeVa(vb.m_tcoords);
			glFreeVa(vb.m_colors);

			IndexBuffer ib = mesh.m_mesh.m_ib;
			if (ib != null)
			{
				glFreeBuffer((int[])ib.m_impl);
				ib.m_init = 0;
			}
		}
	}

	/**
	 * Needs the display, context and config from glStart; the old window surface is unbound and
	 * destroyed before a new one is made from m_surfaceHolder and made current.
	 */
	void glInitSurface()
	{
		if (mEglSurface != null)
		{
			// We only have one surface, so we don't need to
			// recreate the context when the surface is recreated.
			// However, we do need to "re-make current" the existing context
			// together with the new surface.
			mEgl.eglMakeCurrent(mEglDisplay, EGL10.EGL_NO_SURFACE, EGL10.EGL_NO_SURFACE, EGL10.EGL_NO_CONTEXT);
			mEgl.eglDestroySurface(mEglDisplay, mEglSurface);
			mEglSurface = null;
		}

		// The actual surface:
		mEglSurface = mEgl.eglCreateWindowSurface(mEglDisplay, mEglConfig, m_surfaceHolder, null);
		mEgl.eglMakeCurrent(mEglDisplay, mEglSurface, mEglSurface, mEglContext);
		GL10 gl = m_gl = (GL10)mEglContext.getGL();

		// View port & states:
		if (m_width != 0)
			gl.glViewport(0, 0, m_width, m_height);

		// Only state that no draw changes is set here; xRenderMesh sets texture, blend, depth, fog
		// and culling state for each mesh.
		gl.glDisable(GL10.GL_DITHER);
		gl.glHint(GL10.GL_FOG_HINT, GL10.GL_FASTEST);
		gl.glHint(GL10.GL_PERSPECTIVE_CORRECTION_HINT, GL10.GL_NICEST);

		gl.glEnableClientState(GL10.GL_VERTEX_ARRAY);
		gl.glDisable(GL11.GL_LIGHTING);
	}
	
	private void glErrCheck()
	{
		int err = mEgl.eglGetError();
		if (err != EGL10.EGL_SUCCESS)
		{
			// A lost context or bad surface clears m_glInit so the next xRenderBegin rebuilds all
			// EGL state; other errors are ignored.
			if (err == EGL10.EGL_BAD_CURRENT_SURFACE || err == EGL11.EGL_CONTEXT_LOST)
			{
				m_glInit = false;
			}
		}
	}

	GL10 m_gl;
	boolean m_glInit;
	boolean m_glInitSurface;
	/**
	 * Generation counter bumped by each glStart; an object whose m_init differs from it has no
	 * valid name in the current context.
	 */
	int m_glGen;
	EGL10 mEgl;
	EGLDisplay mEglDisplay;
	EGLSurface mEglSurface;
	EGLConfig mEglConfig;
	EGLContext mEglContext;

	/**
	 * Releases in reverse order of creation, each step only if the object exists, so calling it
	 * with nothing open just clears m_glInit.
	 */
	void glFinish()
	{
		if (mEglSurface != null)
		{
			mEgl.eglMakeCurrent(mEglDisplay, EGL10.EGL_NO_SURFACE, EGL10.EGL_NO_SURFACE, EGL10.EGL_NO_CONTEXT);
			mEgl.eglDestroySurface(mEglDisplay, mEglSurface);
			mEglSurface = null;
		}

		if (mEglContext != null)
		{
			mEgl.eglDestroyContext(mEglDisplay, mEglContext);
			mEglContext = null;
		}

		if (mEglDisplay != null)
		{
			mEgl.eglTerminate(mEglDisplay);
			mEglDisplay = null;
		}

		m_glInit = false;
	}

	void glStart()
	{
		EGL10 egl = mEgl = (EGL10)EGLContext.getEGL();
		EGLDisplay disp = mEglDisplay = mEgl.eglGetDisplay(EGL10.EGL_DEFAULT_DISPLAY);
		int[] version = new int[2];
		egl.eglInitialize(disp, version);

		// The list holds attribute and value pairs ended by EGL_NONE; with DEPTH true it asks for
		// a 16-bit depth buffer.
		int[] configAttribs =
		{
			DEPTH ? EGL10.EGL_DEPTH_SIZE : EGL10.EGL_NONE, 16,
			EGL10.EGL_NONE
		};

		EGLConfig[] configs = new EGLConfig[1];
		int[] numConfig = new int[1];
		// Takes at most one matching config and uses the first slot.
		egl.eglChooseConfig(disp, configAttribs, configs, 1, numConfig);
		mEglConfig = configs[0];
		mEglContext = egl.eglCreateContext(disp, configs[0], EGL10.EGL_NO_CONTEXT, null);

		m_glInitSurface = false;

		m_glGen++;
	}

	/**
	 * Returns the buffer name for va, or 0 when va is null so no buffer is bound; a new context
	 * makes a new name, while m_update alone re-uploads into the existing one.
	 */
	private int glVertexArray(VertexArray va)
	{
		int[] handle;
		int gl = 0;

		if (va != null)
		{
			handle = (int[])va.m_impl;
			boolean gen = va.m_init != m_glGen;
			if (gen || va.m_update)
			{
				if (handle == null)
				{
					handle = new int[1];
					va.m_impl = handle;
				}

				GL11 gl11 = (GL11)m_gl;
				if (gen)
					gl11.glGenBuffers(1, handle, 0);
				gl = handle[0];

				gl11.glBindBuffer(GL11.GL_ARRAY_BUFFER, gl);
				// The source is float data if present, else shorts, else bytes; sizes are in
				// bytes, so 300 floats upload 1200 bytes and 300 shorts 600.
				FloatBuffer db = va.m_float;
				if (db != null)
				{
					// Rewinds so glBufferData reads from the first element.
					db.position(0);
					gl11.glBufferData(GL11.GL_ARRAY_BUFFER, db.limit() << 2, db, GL11.GL_STATIC_DRAW);
				}
				else
				{
					ShortBuffer sb = va.m_sb;
					if (sb != null)
						gl11.glBufferData(GL11.GL_ARRAY_BUFFER, sb.limit() << 1, sb, GL11.GL_STATIC_DRAW);
					else
					{
						byte[] bb = va.m_byte;
						gl11.glBufferData(GL11.GL_ARRAY_BUFFER, bb.length, ByteBuffer.wrap(bb), GL11.GL_STATIC_DRAW);
					}
				}
				va.m_init = m_glGen;
				va.m_update = false;
			}
			else
				gl = handle[0];
		}
		return gl;
	}

	/**
	 * Uploads byte data as floats scaled by biasScale/127; with biasScale 1, a byte of 127 gives
	 * 1.0 and -64 about -0.504.
	 */
	private int glVaFloat(VertexArray va, float biasScale)
	{
		int[] hName;
		int gl = 0;

		if (va != null)
		{
			hName = (int[])va.m_impl;
			boolean gen = va.m_init != m_glGen;
			if (gen || va.m_update)
			{
				if (hName == null)
				{
					hName = new int[1];
					va.m_impl = hName;
				}

				GL11 gl11 = (GL11)m_gl;
				if (gen)
					gl11.glGenBuffers(1, hName, 0);
				gl = hName[0];

				gl11.glBindBuffer(GL11.GL_ARRAY_BUFFER, gl);

				byte[] normals = va.m_byte;
				int i;
				int l = normals.length;
				float[] fb = new float[l];
				float r = biasScale / 127;
				for (i = 0; i < l; i++)
					fb[i] = normals[i] * r;
				gl11.glBufferData(GL11.GL_ARRAY_BUFFER, l << 2, FloatBuffer.wrap(fb), GL11.GL_STATIC_DRAW);
				va.m_init = m_glGen;
				va.m_update = false;
			}
			else
				gl = hName[0];
		}
		return gl;
	}

	private void glFreeVa(VertexArray va)
	{
		if (va != null)
		{
			int[] hName = (int[])va.m_impl;
			glFreeBuffer(hName);
			va.m_init = 0;
		}
	}

	private void glFreeBuffer(int[] hName)
	{
		// Zeroing the name after deletion makes a second call on the same array do nothing.
		if (hName != null && hName[0] != 0)
		{
			GL11 gl11 = (GL11)m_gl;
			gl11.glDeleteBuffers(1, hName, 0);
			hName[0] = 0;
		}
	}

	private int glIndexBuffer(IndexBuffer indexBuffer)
	{
		int[] hName;

		int gl = 0;
		if (indexBuffer != null)
		{
			// Same scheme as glVertexArray, uploading the index shorts at two bytes each.
			hName = (int[])indexBuffer.m_impl;
			boolean gen = indexBuffer.m_init != m_glGen;
			if (gen || indexBuffer.m_update)
			{
				if (hName == null)
				{
					hName = new int[1];
					indexBuffer.m_impl = hName;
				}
				GL11 gl11 = (GL11)m_gl;
				if (gen)
					gl11.glGenBuffers(1, hName, 0);
				gl = hName[0];

				gl11.glBindBuffer(GL11.GL_ELEMENT_ARRAY_BUFFER, gl);
				gl11.glBufferData(GL11.GL_ELEMENT_ARRAY_BUFFER, indexBuffer.m_short.length << 1, ShortBuffer.wrap(indexBuffer.m_short), GL11.GL_STATIC_DRAW);
				indexBuffer.m_init = m_glGen;
				indexBuffer.m_update = false;
			}
			else
				gl = hName[0];
		}
		return gl;
	}

	boolean m_tiltFailed;

	// tilt nao suportado
	public boolean xTiltEnable(boolean enable)
	{
		// Always reports tilt as unavailable.
		return false;
	}

	Transform m_t;

	// renderiza malha/objeto (preparando para mostrar)
	@Override
	public void xRenderMesh(final VertexBuffer vertexBuffer, final IndexBuffer indexBuffer, Appearance appearance, final Transform transform)
	{
		// Draws only inside a frame begun by xRenderBegin.
		if (!m_paint)
			return;

		GL11 gl = (GL11)m_gl;

		Texture2D texture = appearance.m_texture;
		final VertexArray va = vertexBuffer.m_verts;
		int p = glVertexArray(va);
		// Texture coordinates are uploaded only when the appearance has a texture.
		int t = texture == null ? 0 : glVertexArray(vertexBuffer.m_tcoords);
		int c = glVertexArray(vertexBuffer.m_colors);
		int n = 0;
		int e = glIndexBuffer(indexBuffer);

		if (texture != null)
		{
			float[] tbias = vertexBuffer.m_tbias;
			gl.glEnableClientState(GL11.GL_TEXTURE_COORD_ARRAY);
			gl.glEnable(GL11.GL_TEXTURE_2D);
			gl.glActiveTexture(GL11.GL_TEXTURE0);

			int[] hName = (int[])texture.m_impl;
			boolean gen = texture.m_init != m_glGen;
			// A new context or a texture flagged for update rebinds the image and resets wrap and
			// filter settings before uploading.
			if (gen || texture.m_update)
			{
				if (hName == null)
				{
					hName = new int[1];
					texture.m_impl = hName;
				}

				if (gen)
					gl.glGenTextures(1, hName, 0);

				gl.glBindTexture(GL11.GL_TEXTURE_2D, hName[0]);

				int wrap = GL11.GL_CLAMP_TO_EDGE;
				if (texture.m_wrapS == Texture2D.WRAP_REPEAT)
					wrap = GL11.GL_REPEAT;
				gl.glTexParameterf(GL11.GL_TEXTURE_2D, GL11.GL_TEXTURE_WRAP_S, wrap);
				wrap = GL11.GL_CLAMP_TO_EDGE;
				if (texture.m_wrapT == Texture2D.WRAP_REPEAT)
					wrap = GL11.GL_REPEAT;
				gl.glTexParameterf(GL11.GL_TEXTURE_2D, GL11.GL_TEXTURE_WRAP_T, wrap);

				Bitmap image = (Bitmap)texture.m_image.m_impl;

				int magFilter = GL11.GL_NEAREST;
				if (texture.m_imageFilter == Texture2D.FILTER_LINEAR)
					magFilter = GL11.GL_LINEAR;
				gl.glTexParameterf(GL11.GL_TEXTURE_2D, GL11.GL_TEXTURE_MAG_FILTER, magFilter);

				// Any level filter other than base level builds a mipmap chain and uses
				// NEAREST_MIPMAP_LINEAR for minification.
				boolean mipmap = texture.m_levelFilter != Texture2D.FILTER_BASE_LEVEL;
				int minFilter = magFilter;
				if (mipmap)
					minFilter = GL11.GL_NEAREST_MIPMAP_LINEAR;
				
				gl.glTexParameterf(GL11.GL_TEXTURE_2D, GL11.GL_TEXTURE_MIN_FILTER, minFilter);

				GLUtils.texImage2D(GL11.GL_TEXTURE_2D, 0, image, 0);

				if (mipmap)
				{
					int imgLevel = 1;
					// Levels are square and sized from the width alone: a 256-wide image adds
					// levels 1 to 8 at 128, 64 and so on down to 1, each scaled from the level
					// before it.
					int imgSize = image.getWidth() >> 1;
					Bitmap level = image;

					while (imgSize > 0)
					{
						Bitmap bitmap = Bitmap.createScaledBitmap(level, imgSize, imgSize, true);
						GLUtils.texImage2D(GL11.GL_TEXTURE_2D, imgLevel++, bitmap, 0);
						imgSize >>= 1;
						// Each finished intermediate level is recycled once the next is built, and
						// the last after the loop, but the source image is kept.
						if (level != image)
							level.recycle();
						level = bitmap;
					}

					level.recycle();
				}

				texture.m_init = m_glGen;
				texture.m_update = false;
			}
			else
				gl.glBindTexture(GL11.GL_TEXTURE_2D, hName[0]);
			
			// The texture matrix applies tbias after tscale, so coordinate = tc*scale + bias; with
			// scale 1/256 and bias 0.5, 128 maps to 1.0.
			gl.glMatrixMode(GL11.GL_TEXTURE);
			gl.glLoadIdentity();

			if (tbias != null)
				gl.glTranslatef(tbias[0], tbias[1], tbias[2]);

			float scale = vertexBuffer.m_tscale;
			if (scale != 1)
				gl.glScalef(scale, scale, 1);

			gl.glBindBuffer(GL11.GL_ARRAY_BUFFER, t);
			// Texture coordinates are two shorts per vertex, read from buffer t.
			gl.glTexCoordPointer(2, GL11.GL_SHORT, 0, 0);
		}
		else
		{
			gl.glDisable(GL11.GL_TEXTURE_2D);
			gl.glDisableClientState(GL11.GL_TEXTURE_COORD_ARRAY);
		}
		
		CompositingMode cm = appearance.m_cm;
		if (cm == null)
			cm = m_cmDefault;

		// A nonzero threshold passes only fragments whose alpha is greater than it.
		if (cm.alphaThreshold != 0)
		{
			gl.glEnable(GL11.GL_ALPHA_TEST);
			gl.glAlphaFunc(GL11.GL_GREATER, cm.alphaThreshold);
		}
		else
			gl.glDisable(GL11.GL_ALPHA_TEST);

		if (cm.depthTestEnabled)
			gl.glEnable(GL11.GL_DEPTH_TEST);
		else
			gl.glDisable(GL11.GL_DEPTH_TEST);
		
		// ALPHA blends source over destination, ALPHA_ADD adds source weighted by its alpha, and
		// any other mode draws opaque.
		if (cm.m_blending == CompositingMode.ALPHA)
		{
			gl.glEnable(GL11.GL_BLEND);
			gl.glBlendFunc(GL11.GL_SRC_ALPHA, GL11.GL_ONE_MINUS_SRC_ALPHA);
		}
		else
			if (cm.m_blending == CompositingMode.ALPHA_ADD)
			{
				gl.glEnable(GL11.GL_BLEND);
				gl.glBlendFunc(GL11.GL_SRC_ALPHA, GL11.GL_ONE);
			}
			else
				gl.glDisable(GL11.GL_BLEND);

		PolygonMode pm = appearance.m_pm;
		if (pm == null)
			pm = m_pmDefault;

		if (pm.m_shading == PolygonMode.SHADE_SMOOTH)
			gl.glShadeModel(GL11.GL_SMOOTH);
		else
			gl.glShadeModel(GL11.GL_FLAT);

		// Only CULL_BACK culls, with counter-clockwise faces as front; any other mode draws both
		// sides.
		if (pm.m_culling == PolygonMode.CULL_BACK)
		{
			gl.glFrontFace(GL11.GL_CCW);
			gl.glEnable(GL11.GL_CULL_FACE);
			gl.glCullFace(GL11.GL_BACK);
		}
		else
			gl.glDisable(GL11.GL_CULL_FACE);

		Fog fog = appearance.m_fog;
		if (fog == null)
			gl.glDisable(GL11.GL_FOG);
		else
		{
			// Fog is linear between nearDistance and farDistance in the fog color.
			gl.glEnable(GL11.GL_FOG);
			gl.glFogfv(GL11.GL_FOG_COLOR, fog.m_color, 0);
			gl.glFogf(GL11.GL_FOG_MODE, GL11.GL_LINEAR);
			gl.glFogf(GL11.GL_FOG_START, fog.nearDistance);
			gl.glFogf(GL11.GL_FOG_END, fog.farDistance);
		}

		gl.glMatrixMode(GL11.GL_MODELVIEW);

		// Copied into the scratch matrix and transposed because glLoadMatrixf reads column-major
		// order.
		transform.get(m_t.m);
		m_t.transpose();
		gl.glLoadMatrixf(m_t.m, 0);

		gl.glBindBuffer(GL11.GL_ARRAY_BUFFER, p);

		// Short positions get vbias and vscale on the modelview after the transform, so a vertex
		// becomes T(v*vscale + vbias); float positions use the transform alone.
		if (va.m_float == null)
		{
			float[] vbias = vertexBuffer.m_vbias;
			if (vbias != null)
				gl.glTranslatef(vbias[0], vbias[1], vbias[2]);

			float vscale = vertexBuffer.m_vscale;
			if (vscale != 1)
				gl.glScalef(vscale, vscale, vscale);
			gl.glVertexPointer(3, GL11.GL_SHORT, 0, 0);
		}
		else
			gl.glVertexPointer(3, GL11.GL_FLOAT, 0, 0);

		// Per-vertex colors are four unsigned bytes; without them the vertex buffer's constant
		// color is used.
		if (c != 0)
		{
			gl.glEnableClientState(GL11.GL_COLOR_ARRAY);
			gl.glBindBuffer(GL11.GL_ARRAY_BUFFER, c);
			gl.glColorPointer(4, GL11.GL_UNSIGNED_BYTE, 0, 0);
		}
		else
		{
			gl.glDisableClientState(GL11.GL_COLOR_ARRAY);
			gl.glColor4f(vertexBuffer.m_r, vertexBuffer.m_g, vertexBuffer.m_b, vertexBuffer.m_a);
		}

		if (n != 0)
		{
			gl.glEnable(GL11.GL_LIGHTING);
			gl.glEnableClientState(GL11.GL_NORMAL_ARRAY);
			gl.glBindBuffer(GL11.GL_ARRAY_BUFFER, n);
			gl.glNormalPointer(vertexBuffer.m_normals.m_byte != null ? GL11.GL_BYTE : GL11.GL_SHORT, 0, 0);

			Material material = appearance.m_material;
			gl.glMaterialfv(GL11.GL_FRONT_AND_BACK, GL11.GL_AMBIENT, material.m_ambient, 0);
			gl.glMaterialfv(GL11.GL_FRONT_AND_BACK, GL11.GL_DIFFUSE, material.m_diffuse, 0);
		}
		else
		{
			gl.glDisableClientState(GL11.GL_NORMAL_ARRAY);
			gl.glDisable(GL11.GL_LIGHTING);
		}

		gl.glBindBuffer(GL11.GL_ELEMENT_ARRAY_BUFFER, e);
		// Draws the whole index array as either a triangle list or one strip.
		gl.glDrawElements(indexBuffer.m_triangles ? GL11.GL_TRIANGLES : GL11.GL_TRIANGLE_STRIP, indexBuffer.m_short.length, GL11.GL_UNSIGNED_SHORT, 0);
		
		// Unbinds both buffers so no buffer stays bound after the call.
		gl.glBindBuffer(GL11.GL_ARRAY_BUFFER, 0);
		gl.glBindBuffer(GL11.GL_ELEMENT_ARRAY_BUFFER, 0);
	}

	// renderiza camera (preparando para mostrar)
	@Override
	public void xRenderCamera(Camera camera)
	{
		if (!m_paint)
			return;

		GL11 gl = (GL11)m_gl;

		gl.glMatrixMode(GL11.GL_PROJECTION);
		// The projection is rebuilt from scratch on each call, so the last camera rendered before
		// a mesh decides its projection.
		gl.glLoadIdentity();

		GLU.gluPerspective(gl, camera.m_fovy, camera.m_ratio, camera.m_near, camera.m_far);
	}

	int m_width;
	int m_height;

	// limpa canvas
	@Override
	public void xRenderClear(Background background)
	{
		if (m_paint)
		{
			GL10 gl = m_gl;

			// Depth is cleared on every call; color only when the background enables it, with
			// alpha forced to 1.
			int mask = GL10.GL_DEPTH_BUFFER_BIT;
			if (background.m_colorClearEnabled)
			{
				gl.glClearColor(background.m_r, background.m_g, background.m_b, 1);
				mask |= GL10.GL_COLOR_BUFFER_BIT;
			}
			gl.glClear(mask);
		}
	}

	// termina renderizacao (troca buffers)
	@Override
	public void xRenderEnd()
	{
		if (m_paint)
		{
			// Swaps, then checks for a lost context before clearing m_paint, which also ends
			// surfaceDestroyed's wait.
			mEgl.eglSwapBuffers(mEglDisplay, mEglSurface);
			glErrCheck();
			m_paint = false;
		}
	}


	// luz global (direcao)
	static final float m_lightDir[] =
	{
		0, - 1, 0, 0
	};

	// chamada pelo sistema (surface destruida, espera fim da pintura)
	@Override
	public void surfaceDestroyed(SurfaceHolder holder)
	{
		// Blocks until the current frame ends, so the surface is not dropped while a frame is
		// still drawing on it.
		while (m_paint)
			SystemClock.sleep(10);
		m_surfaceHolder = null;
		m_glInit = false;
	}

	// chamada pelo sistema (qdo surface muda)
	@Override
	public void surfaceChanged(SurfaceHolder holder, int format, int width, int height)
	{
		m_width = width;
		m_height = height;
		Xcanvas canvas = m_midlet.m_canvas;
		canvas.m_width = width;
		canvas.m_height = height;
		canvas.sizeChanged(width, height);
		// The window surface and viewport are rebuilt on the next frame at the new size.
		m_glInitSurface = false;

		// A size of 240 or less on either side forces a full EGL rebuild on the next frame; any
		// other size leaves m_glInit as it was.
		if (!m_glInit || width <= 240 || height <= 240)
			m_glInit = false;
	}

	// chamada pelo sistema (surface criada)
	@Override
	public void surfaceCreated(SurfaceHolder holder)
	{
		// A new surface always gets a fresh EGL setup on the next xRenderBegin.
		m_glInit = false;
		m_surfaceHolder = holder;
	}

	public void xShowUrl(String str)
	{
		// startActivity throws ActivityNotFoundException if no app can open the URI.
		Intent web = new Intent(Intent.ACTION_VIEW);
		web.setData(Uri.parse(str));
		m_activity.startActivity(web);
	}

	// mostra URL na internet
	@Override
	public void xUrlShow(String url)
	{
		Intent web = new Intent(Intent.ACTION_VIEW);
		web.setData(Uri.parse(url));
		m_activity.startActivity(web);
	}

	// le recurso
	@Override
	public InputStream xResOpen(String filename)
	{
		// Strips one leading slash and everything from the first dot, so "/level1.bin" looks up
		// raw resource "level1"; an empty name throws.
		if (filename.charAt(0) == '/')
			filename = filename.substring(1);

		int dot = filename.indexOf('.');
		String file = dot != - 1 ? filename.substring(0, dot) : filename;

		InputStream is = null;
		Resources res = m_activity.getResources();
		int id = res.getIdentifier(file, "raw", m_activity.getPackageName());

		// Returns null when no raw resource has that name.
		if (id != 0)
			is = res.openRawResource(id);

		return is;
	}
	
	// devolve tempo em ms
	@Override
	public long xTimeMs()
	{
		// Wall-clock time, which can jump if the system clock is changed.
		return System.currentTimeMillis();
	}

	// espera ms milisegundos
	@Override
	public void xWait(int ms)
	{
		// SystemClock.sleep ignores interrupts and always waits the full time.
		SystemClock.sleep(ms);
	}
}
