/*
 * Provides the shared static toolkit and global state: 16.16 fixed-point arithmetic, table-based
 * sine and cosine in degrees, a fast atan2 and distance estimate, an additive lagged random
 * generator, M3G image and texture loading, tracing, and the flags, screen, timing, camera and key
 * fields the other classes read and write. xSinInit must run before xSin or xCos, and xRanInit
 * before xRan, because those methods read static arrays the init methods fill. Xapp.xWait writes
 * the timing fields, and Xapp.xRender and Xcanvas write the screen fields.
 */
package x;

import java.io.InputStream;

import altaria.microedition.m3g.Image2D;
import altaria.microedition.m3g.Loader;
import altaria.microedition.m3g.Texture2D;
import altaria.microedition.m3g.World;

public class X {
    /**
     * Widens the numerator and shifts it up before dividing so the fraction survives; 3.0/2.0 is
     * (196608 << 16) / 131072 = 98304, which is 1.5. A zero divisor throws ArithmeticException.
     */
    public static final int div(int qh, int ql) { return (int) (((long) qh << FBITS) / ql); }
    /**
     * Multiplies in 64 bits, then drops the extra 16 fraction bits; 1.5 * 2.0 is 98304 * 131072 >>
     * 16 = 196608, which is 3.0.
     */
    public static final int mul(int x, int y) { return (int) (((long) x * y) >> FBITS); }
    public static final float xAbs(float x) { return x < 0f ? -x : x; }
    public static final String xAppend(String s, int value) {
        StringBuffer sb = new StringBuffer(s);
        sb.append(value);
        return sb.toString();
    }
    /**
     * The ratio r maps the angle within its half-plane to -1..1, and the cubic in r corrects a
     * base of pi/4 or 3pi/4 radians before scaling to degrees. For y=1, x=1, r is 0 and the result
     * is 45; both inputs zero give r = -1 and about 90.
     */
    public final float xAtan2(float y, float x) {
        // fast approximation, result in degrees
        float ay = y;
        if (ay<0) ay=-ay;
        if (ay<1e-10f) ay=1e-10f;

        float r,angle;
        if(x>=0) {
            r=(x-ay)/(x+ay);
            angle=0.7853982F;
        } else {
            r=(x+ay)/(ay-x);
            angle=2.3561945F;
        }
        angle+=(0.1963f*r*r*r-0.9817f*r);
        if(y<0) return( -angle)*57.29578F;     // negate if in quad III or IV
        else    return( angle)*57.29578F;
    }
    /**
     * Avoids a square root by weighting the smaller magnitude by .41 and the larger by .941246; 3
     * and 4 give 1.23 + 3.765 = 4.995 against the true 5.
     */
    public static final float xDistApprox(float dx, float dy) {
        if (dx < 0) dx = -dx;
        if (dy < 0) dy = -dy;
        if (dy < dx) {
            float tmp = dx;
            dx = dy;
            dy = tmp;
        }
        return .41f*dx + .941246f*dy;
    }
    public static final int xF2x(float f) { return (int) (f * I); }
    public final short xI2s(int i) {
        return (short) i;
    }
    public static Image2D xLoadImage(String path) {
        try {
            return (Image2D) Loader.load(path)[0];
        } catch (Throwable e) { }
        return null;
    }
    /**
     * Filter 0 gives nearest and 1 bilinear sampling, both on the base level only; any other value
     * picks the nearest mipmap level with linear sampling. A failed image load yields null.
     */
    public static Texture2D xLoadTexture(String path, int filter) {
        Image2D img = xLoadImage(path);
        Texture2D texture2D;
        if (img == null)
            texture2D = null;
        else {
            texture2D = new Texture2D(img);
            if (filter == 0)
                texture2D.setFiltering(Texture2D.FILTER_BASE_LEVEL, Texture2D.FILTER_NEAREST);
            else if (filter == 1)
                texture2D.setFiltering(Texture2D.FILTER_BASE_LEVEL, Texture2D.FILTER_LINEAR);
            else // default filter
                texture2D.setFiltering(Texture2D.FILTER_NEAREST, Texture2D.FILTER_LINEAR);
        }
        return texture2D;
    }
    private static final int RANN = 55;
    static short[] m_ranbuf;
    static int m_ranj, m_rank;
    /**
     * Steps both ring indices down, wrapping 0 to 54, so they stay 31 slots apart. Then it adds
     * one slot into the other with 16-bit wraparound and returns the sum masked to 0..65535.
     */
    public static int xRan() {
        int j0 = m_ranj;
        if (--j0 < 0) j0 = RANN - 1;
        m_ranj = j0;
        int k0 = m_rank;
        if (--k0 < 0) k0 = RANN - 1;
        m_rank = k0;
        short[] rank = m_ranbuf;
        rank[k0] += rank[j0];
        return rank[k0] & 0xffff;
    }
    /**
     * Works on a copy so the seed table stays intact, then discards 0 to 31 values chosen by the
     * low five clock bits so runs start at different points.
     */
    public static void xRanInit() {
        short[] r = new short[RANN];
        System.arraycopy(m_ranbuf0, 0, r, 0, RANN);
        m_ranj = 23; // = RANN-31-1
        m_rank = RANN - 1;
        m_ranbuf = r;
        int n = ((byte) System.currentTimeMillis()) & 31;
        while (--n >= 0) xRan();
    }
    /**
     * Treats the 16-bit draw as a 16.16 fraction below one and scales the span by it, giving
     * min..max inclusive; for 1..6, 65535 gives (65535*6 >> 16) + 1 = 6 and 0 gives 1.
     */
    public static int xRanRange(int min, int max) {
        return mul(xRan(), max - min + 1) + min;
    }
    public static boolean xReadFully(InputStream in, byte[] b, int o, int l)
    {
        int bread;
        while (l > 0) {
            try {
                bread = in.read(b, o, l);
            } catch (Throwable e) {
                return false;
            }
            if (bread == -1) return false;
            l -= bread;
            o += bread;
        }
        return true;
    }
    public InputStream xResOpen(StringBuffer fn) {
        return xResOpen(fn.toString());
    }
    public InputStream xResOpen(String fn) {
        return m_sys.xResOpen(fn);
    }
    public static float xCos(float degree) {
        return xSin(90f + degree);
    }
    /**
     * Scales degrees so a full turn is 2^24, and the shift pair sign-extends the low 24 bits,
     * wrapping any angle into -180..180. Negative angles are mirrored and angles past 90 fold to
     * 180 minus the angle. The top bits index the table and the low 12 bits interpolate toward the
     * next entry.
     */
    public static float xSin(float degree) {
        int i = (int) (degree / 360f * SIN360) << (32 - SINBITS) >> (32 - SINBITS);
        boolean negative = i < 0;
        if (negative) i = -i;
        if (i > SIN90) i = (SIN360 >> 1) - i;

        int m = i & ((1 << SINSHIFT) - 1);
        i >>= SINSHIFT;
        int a = m_sin[i];
        a += ((m_sin[i + 1] - a) * m) >> SINSHIFT;

        if (negative) a = -a;

        return a * (1f / SIN360);
    }
    static int[] m_sin;
    static final int SINSHIFT = 12;
    static final int SINN = 1026; // quarter wave plus one entry for interpolation
    static final int SINBITS = 24;
    static final int SIN360 = 1 << SINBITS; // sin360 = 0
    static final int SIN90 = 1 << (SINBITS - 2);
    static final boolean SINFLOAT = false;
    /**
     * Entry i holds sin(i*pi/2048) scaled by 2^24, so entries 0 to 1024 span 0 to 90 degrees;
     * entry 1025 serves only the interpolation at exactly 90.
     */
    public static void xSinInit() {
        int[] sin = new int[SINN];
        m_sin = sin;
        for (int i = 0; i < SINN; i++) {
            double y = Math.sin(PI / 2048 * i);
            sin[i] = (int) (y * SIN360);
        }
    }
    public static float xTan(float degree) {
        return (float) Math.tan(degree * (Math.PI / 180));
    }
    public static void xTrace(String s) {
        System.out.println(s);
    }
    public static void xTrace(String s, int i) {
        System.out.print(s);
        System.out.print(' ');
        System.out.println(i);
    }
    public static void xTrace(String s, String s1) {
        System.out.print(s);
        System.out.print(' ');
        xTrace(s1);
    }
    public static void xTrace(String s, Throwable throwable) {
        xTrace(s, throwable.toString());
    }
    public static final double PI = Math.PI;

    public static final int FBITS = 16;
    public static final int I = 1 << FBITS; // one, 65536, 0x1_0000
    public static final float I2F = 1f/I; // 1 / 65536

    public static final int HBITS = 8;

    public static final float EPSILON = (float) 1e-8;

    public static final int ZMAX = 36;

    public static final boolean DEBUG = false;
    public static final boolean TRACE = DEBUG && true;
    public static final boolean XADS = true;
    public static final boolean XANDROID = true;
    public static final boolean XLERP = true;
    public static final boolean XLITE = false;
    public static final boolean XTRIAL = false;

    public static boolean xSoundOff, xMusicOff;
    public static boolean xTouch;
    public static boolean xTiltOn;

    public static final boolean XFAST = false;
    public static final boolean XFLOAT = false;
    public static final boolean XLIGHTING = false;

    public static final boolean XBB = false;
    public static final boolean XNOOK = false;
    public static final boolean XMIDP = (XANDROID || XBB) ? false : false;
    public static final boolean XIPHONE = false;
    public static final boolean XMAC = false;
    public static final boolean XAMAZON = false;
    public static final boolean XJGL = false;

    public static final boolean XSCREENSHOT = DEBUG && (XJGL || XANDROID) && false;

    public static float m_camHeading, m_camCos, m_camSin;
    public static Xsys m_sys;
    public static World xWorld;
    public static boolean m_gtv;
    public static final int FOGCOLOR = 0;
    public static final int FOGD = (1 << (HBITS - 1));

    /**
     * Last frame time in milliseconds and in seconds capped at 0.125.
     */
    public static int xTms;
    public static float xTsec;
    public static int xScreenX, xScreenY, xScreenW, xScreenH;
    public static int xScreenWidth, xScreenHeight;
    static long m_tsound;

    public static final int IMENU = 90;
    public static final int IUP = 91;
    public static final int IDOWN = 92;
    public static final int RADIUS = 93;

    public static final int BUTTON = 94;
    public static final int IRED = 95;
    public static final int IGREEN = 96;

    public static final char KEY_LEFT = 1;
    public static final char KEY_RIGHT = 2;
    public static final char KEY_UP = 3;
    public static final char KEY_DOWN = 4;
    public static final char KEY_A = 5;
    public static final char KEY_B = 6;
    public static final char KEY_TOUCH = 7;
    public static final char KEY_BACK = 8;
    public static final char KEY_RESIZE = 9;
    public static final char KEY_DRAG = 11;
    public static final char KEY_UNTOUCH = 12;
    public static final char KEY_ENTER = 13;

    /**
     * Seed values, one per ring slot, copied by xRanInit and never written.
     */
    static final short[] m_ranbuf0 =
{-4228, 10531, -29657, -9728, 10381, 1961, -4158, -17131, 9947, 14843, -23887,
 26069, -14744, 31576, -6045, -3502, 28493, -23453, -5659, 10211, -7443, -29019, 4844, -22045, -21529, -9285,
 -5132, 28677, -30077, -21660, 22131, -10423, -8250, -12863, -972, 3926, -30356, -30346, -2180, -27720,
 -9884, -24698, 13683, -10432, 21406, -12017, -10002, 17820, -23241, -12986, -4157, 17851, -10141, 6237,
 8452};
}
