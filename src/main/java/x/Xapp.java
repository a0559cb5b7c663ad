/*
 * Hosts the render and timing loop; the instance itself is an Xvector whose coordinates are the
 * camera position. The constructor reads time through X.m_sys, so that must be set first, and it
 * leaves m_sizeChanged true so the first xRender builds the projection. xLoad installs the world
 * and its active camera. Each xRender renders the world, then sprites through a screen-aligned
 * camera, flushes the canvas and calls xWait to pace frames. xVisible culls with the axes from the
 * last xCameraLookAt, and xVisible2d uses the heading from xCameraHeadingSet.
 */
package x;

import java.io.IOException;

import javax.microedition.lcdui.Graphics;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

import altaria.microedition.m3g.Background;
import altaria.microedition.m3g.Camera;
import altaria.microedition.m3g.Graphics3D;
import altaria.microedition.m3g.Loader;
import altaria.microedition.m3g.Node;
import altaria.microedition.m3g.Object3D;
import altaria.microedition.m3g.Transform;
import altaria.microedition.m3g.World;

public class Xapp extends Xvector implements Runnable {
    @Override
    public void run() { }
    public boolean m_applet;
    /**
     * 33 ms, so at most about 30 frames per second.
     */
    static final int MSPERFRAME = 1000 / 30; // run at this speed unless too slow
    static final boolean FPS = false;
    public Xcanvas m_canvas;
    
    public int m_fpsFrames;
    public int m_fpsElapsed;
    public int m_m3gVersion;
    public Object3D[] m_objects;
    public boolean m_pause, m_stop;
    public Xsprites m_sprites;
    public Camera xCamera;
    public Background m_bkg = new Background(); // clear with black

    public Xvector m_lx = new Xvector(); // camera axis
    public Xvector m_ly = new Xvector();
    public Xvector m_lz = new Xvector();
    public Xmatrix m_m = new Xmatrix();

    float m_cfov;           // camera field-of-view angle, 0<fov<180
    float m_czmin;          // camera min and max distance
    public float m_czmax;

    /**
     * Tangents of half the vertical and half the horizontal field of view, set in xRender and used
     * for culling and sprite placement.
     */
    public float m_ctan;
    public float m_ctanh;

    Graphics3D m_g3d;
    public boolean m_sizeChanged;
    long m_t0;

    Xquads m_fps;
    Camera m_spriteCamera;
    Transform m_spriteTransform;

    /**
     * Reads record 1 into ba and succeeds only if the record exactly fills the buffer.
     */
    public boolean xPrefsRead(String prefname, byte[] ba) {
        try {
            RecordStore f = RecordStore.openRecordStore(prefname, false);
            int n = f.getRecord(1, ba, 0);
            f.closeRecordStore();
            return n == ba.length;
        } catch (RecordStoreException e) {
            return false;
        }
    }
    public void xPrefsSave() { }
    /**
     * Creates the store if absent, adding record 1 the first time and overwriting it later.
     */
    public boolean xPrefsWrite(String prefname, byte[] ba) {
        try {
            RecordStore f = RecordStore.openRecordStore(prefname, true);
            if (f.getNumRecords() == 0)
                f.addRecord(ba, 0, ba.length);
            else
                f.setRecord(1, ba, 0, ba.length);
            f.closeRecordStore();
            return true;
        } catch (RecordStoreException e) {
            return false;
        }
    }

    public Xapp() {
        super();
        // initial values in case xCameraHeadingSet or xCameraFovZminZmax aren't called
        m_camHeading = 0;
        m_camCos = 1;
        m_camSin = 0;
        m_cfov = 45f;
        m_czmin = 1f;
        m_czmax = 1000f;

        m_g3d=Graphics3D.getInstance();
        m_sizeChanged = true;
        m_t0 = m_sys.xTimeMs();
    }
    public void xBackgroundColor(int c) {
        if (m_bkg == null) m_bkg = new Background();
        m_bkg.setColor(c);
    }
    public void xCameraFovZminZmax(float fov, float zmin, float zmax) {
        m_cfov = fov;
        m_czmin = zmin;
        m_czmax = zmax;
        m_sizeChanged = true;
    }
    /**
     * Wraps into -180..180, so 270 becomes -90, and recomputes sine and cosine only when the
     * heading changes.
     */
    public void xCameraHeadingSet(float heading) {
        while (heading < -180f) heading += 360f;
        while (heading > 180f) heading -= 360f;
        if (heading != m_camHeading) {
            m_camHeading = heading;
            m_camSin = xSin(heading);
            m_camCos = xCos(heading);
        }
    }
    /**
     * Builds an orthonormal frame: forward toward the target, a side axis from forward and the
     * world z axis, and up from side and forward. Forward is negated because M3G cameras look down
     * -z, and this object's coordinates become the translation column.
     */
    public void xCameraLookAt(float x2, float y2, float z2) {
        Xmatrix m = m_m;
        m.setIdentity();

        m_lz.set(x2 - m_x, y2 - m_y, z2 - m_z);
        m_lz.normalize();
        m_lx.set(0, 0, 1);
        m_lx.crossProduct(m_lz, m_lx);
        m_lx.normalize();
        m_ly.crossProduct(m_lx, m_lz);
        m_ly.normalize();
        m_lz.negate(); // camera facing in -z

        m.setVector(0, m_lx);
        m.setVector(1, m_ly);
        m.setVector(2, m_lz);
        m.setVector(3, this);

        m.set();

        xCamera.setTransform(m.m_t);
    }
    public void xExit() {
        m_stop = true;
    }
    /**
     * Raises alpha by twice the frame seconds, reaching 1 in about half a second, and stops early
     * if xRender reports a stop.
     */
    public void xFadeIn(Node entity) {
        float alpha = 0f;
        do {
            alpha += 2*xTsec;
            if (alpha > 1) alpha = 1f;
            entity.setAlphaFactor(alpha);
        } while (xRender() && alpha < 1);
    }
    public void xFadeOut(Node entity) {
        if (m_sizeChanged) return;
        float alpha = 1f;
        do {
            alpha -= 2*xTsec;
            if (alpha < 0) alpha = 0f;
            entity.setAlphaFactor(alpha);
        } while (xRender() && alpha > 0);
    }
    /**
     * On IOException, or a file that Loader refuses, the previous world and camera are kept. The
     * first loaded object must be a World.
     */
    public void xLoad(String path) {
        try {
            Object3D[] objects = Loader.load(path);
            if (objects == null)
                throw new IOException(path);
            m_objects = objects;
        } catch (IOException e) {
            xTrace("xLoad error");
            return;
        }
        xWorld = (World) m_objects[0];
        xCamera = xWorld.getActiveCamera();
    }
    public boolean xRender() {
        if (m_sizeChanged) {
            // Waits in 10 ms steps until the canvas reports a nonzero size.
            for (;;) {
                xScreenWidth = m_canvas.getWidth();
                xScreenHeight = m_canvas.getHeight();
                if (xScreenWidth == 0 || xScreenHeight == 0)
                    try { Thread.sleep(10); } catch (InterruptedException e) { }
                else
                    break;
            }
            float fov = m_cfov;
            // A fixed view that fits is centered, with the rest of the canvas cleared to black;
            // 320x240 inside 480x320 sits at 80, 40.
            if (xScreenW != 0 && xScreenW <= xScreenWidth && xScreenH <= xScreenHeight) {
                xScreenX = (xScreenWidth - xScreenW) >> 1;
                xScreenY = (xScreenHeight - xScreenH) >> 1;
                Graphics g = m_canvas.getGraphics();
                g.setColor(0);
                g.fillRect(0, 0, xScreenWidth, xScreenHeight);
                xScreenWidth = xScreenW;
                xScreenHeight = xScreenH;
            } else {
                xScreenX = 0;
                xScreenY = 0;
            }
            float tan = xTan(.5f * fov);
            float dx = xScreenWidth >> 1;
            float dy = xScreenHeight >> 1;
            // m_cfov spans the shorter side. In landscape it is vertical and the horizontal
            // half-tangent scales by dx/dy, so 45 degrees on 320x240 gives about 0.414 and 0.552.
            // In portrait the vertical angle is derived from it for setPerspective.
            if (xScreenWidth >= xScreenHeight) {
                m_ctan = tan;
                float fovh = xAtan2(dx, dy / tan);
                m_ctanh = xTan(fovh);
            } else {
                fov = 2 * xAtan2(dy, dx / tan);
                m_ctanh = tan;
                m_ctan = xTan(.5f * fov);
            }
            float aspect = dx / dy;
            // Without a camera the flag stays set and the projection is retried next frame;
            // otherwise a resize event is queued.
            if (xCamera != null) {
                xCamera.setPerspective(fov, aspect, m_czmin, m_czmax);
                Xevent.xEventAdd(KEY_RESIZE, true, 0, 0, 0, 0);
                m_sizeChanged = false;
            }
            if (m_sprites != null) {
                if (m_spriteCamera == null) {
                    m_spriteCamera = new Camera();
                    m_spriteTransform = new Transform();
                }
                // At this distance the view is exactly 2*dx wide, so sprite units are pixels; the
                // translation maps sprite coordinates 0..width and 0..height onto the screen.
                float spriteDist = dx / m_ctanh;
                m_spriteCamera.setPerspective(fov, aspect, 1f, spriteDist + 20f);
                m_spriteTransform.setIdentity();
                m_spriteTransform.postTranslate(-dx, -dy, -spriteDist);
            }
        }
        int hints = XMIDP ? 0 : m_m3gVersion > 100 ? 1 : 0;
        m_g3d.bindTarget(m_canvas.getGraphics(), !FPS, hints);
        if (xScreenW != 0) m_g3d.setViewport(xScreenX, xScreenY, xScreenWidth, xScreenHeight);
        if (xWorld != null && xWorld.isRenderingEnabled())
            m_g3d.render(xWorld);
        else
            m_g3d.clear(m_bkg);
        if (m_sprites != null) {
            m_g3d.setCamera(m_spriteCamera, null);
            m_g3d.render(m_sprites.m_group, m_spriteTransform);
        }
        m_g3d.releaseTarget();
        m_canvas.flushGraphics();
        boolean r = xWait(MSPERFRAME);
        if (xTms < 1000) { // skip frames longer than a second
            m_fpsFrames++;
            m_fpsElapsed += xTms;
        }
        return r;
    }
    public void xShowUrl(String url) {
        try {
            m_canvas.m_midlet.platformRequest(url);
        } catch (Throwable e) {
        }
    }
    public boolean xVisible(float x, float y, float z, float r) {
        // m_m maps camera to world, so the point is taken into the camera's frame by its axes.
        float x2 = x - m_x, y2 = y - m_y, z2 = z - m_z;
        float xi = x2 * m_lx.m_x + y2 * m_lx.m_y + z2 * m_lx.m_z;
        float zi = -(x2 * m_lz.m_x + y2 * m_lz.m_y + z2 * m_lz.m_z);
        float zmax = zi + r;
        if (zmax < m_czmin) return false; // near plane clip
        if (xi < 0) xi = -xi;
        float xmax = zmax * m_ctanh;
        if (xi - r > xmax) return false; // side plane clip
        if (zi - r > m_czmax) return false; // far plane clip
        return true;
    }
    public boolean xVisible2d(float x, float y, float r) {
        float x2 = x - m_x;
        float y2 = y - m_y;
        float xi = x2 * m_camCos + y2 * m_camSin;
        float zi = -x2 * m_camSin + y2 * m_camCos;
        float zmax = zi + r;
        if (zmax < m_czmin) return false; // near z plane clip
        if (xi < 0) xi = -xi;
        float xmax = zmax * m_ctanh;
        if (xi - r > xmax) return false; // side plane clip
        return true;
    }
    public boolean xWait(int msPerTick) {
        // Polls every 100 ms while paused, then restarts the clock so the pause is not counted as
        // frame time.
        if (m_pause) { // pause was set in the previous tick
            while (m_pause) m_sys.xWait(100);
            m_t0 = m_sys.xTimeMs();
        }
        long t1 = m_sys.xTimeMs();
        xTms = (int) (t1 - m_t0);
        // Sleeps only the rest of the frame budget; 20 ms elapsed leaves 13. xTms is measured
        // again after the sleep.
        int ms = msPerTick - xTms;
        if (ms > 0 && !m_stop) {
            m_sys.xWait(ms);
            t1 = m_sys.xTimeMs();
            xTms = (int) (t1 - m_t0);
        } else
            Thread.yield();

        m_t0 = t1;
        xTsec = xTms * (1/1000f);
        // The cap keeps one long frame from advancing motion by more than an eighth of a second.
        if (xTsec > 0.125f) xTsec = 0.125f;
        return !m_stop;
    }
}
