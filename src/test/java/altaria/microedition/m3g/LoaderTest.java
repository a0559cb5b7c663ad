/*
 * Builds an .m3g world byte by byte and serves it from memory through an AppView subclass that
 * also records each drawn mesh. The tests then check what the loader made of it, how keyframes
 * move nodes, how the skin follows its bones, and that a refused file keeps the loaded world. W
 * writes little-endian fields, obj appends one typed object and numbers it, and section frames
 * objects with optional zlib compression. Later objects refer to earlier ones by those numbers, so
 * the order of obj calls in world() fixes every reference.
 */
package altaria.microedition.m3g;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.graphics.Bitmap;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.nio.FloatBuffer;
import java.util.Arrays;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.Deflater;

import javax.microedition.khronos.egl.EGLContext;
import javax.microedition.khronos.opengles.GL11;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import x.X;
import x.Xapp;
import x.Xmidlet;

/**
 * An .m3g world made here is loaded through AppView's resources, animated and drawn by AppView's
 * renderer on the GL stand-in.
 */
@RunWith(RobolectricTestRunner.class)
public class LoaderTest {
    /** Writes .m3g bytes: little-endian ints, shorts and floats. */
    static class W extends ByteArrayOutputStream {
        /**
         * write keeps only the low eight bits, so each int gives one byte.
         */
        W b(int... v) { for (int x : v) write(x); return this; }
        /**
         * Low byte first: 300 gives 44, then 1.
         */
        W s(int... v) { for (int x : v) b(x, x >> 8); return this; }
        W i(int... v) { for (int x : v) b(x, x >> 8, x >> 16, x >> 24); return this; }
        /**
         * The float's IEEE bits, written as an int.
         */
        W f(float... v) { for (float x : v) i(Float.floatToIntBits(x)); return this; }
        W w(byte[] v) { writeBytes(v); return this; }
        /** Deltas from the same one of c components in the vertex before. */
        W d1(int c, int... v) { for (int k = 0; k < v.length; k++) b(v[k] - (k < c ? 0 : v[k - c])); return this; }
        /**
         * d2(3, -1,-1,0, 1,-1,0) writes -1,-1,0 raw, then 2,0,0 as the differences from the vertex
         * before.
         */
        W d2(int c, int... v) { for (int k = 0; k < v.length; k++) s(v[k] - (k < c ? 0 : v[k - c])); return this; }
    }

    /**
     * An Object3D as the M3G format lays it out: user id 0, the track count and references, and no
     * user parameters.
     */
    static W o3d(int... tracks) { return new W().i(0, tracks.length).i(tracks).i(0); }

    /** A node: translation, scale, angle and axis (or none), no matrix, enabled, opaque. */
    static W node(float[] trs, int... tracks) {
        W w = o3d(tracks).b(trs == null ? 0 : 1);
        if (trs != null) w.f(trs);
        // The -1 is the scope, and the last byte means no alignment.
        return w.b(0, 1, 1, 255).i(-1).b(0);
    }

    static float[] at(float x, float y, float z, float angle, float ax) {
        // Translation, unit scale, then the angle about the x axis only.
        return new float[] {x, y, z, 1, 1, 1, angle, ax, 0, 0};
    }

    /**
     * Each test instance starts at 0, so the header object gets 1 and numbering runs on across
     * both sections, leaving 0 for a null reference.
     */
    int n;

    int obj(W section, int type, W body) {
        // Type byte, body length, body.
        section.b(type).i(body.size()).w(body.toByteArray());
        return ++n;
    }

    static byte[] section(int scheme, W objects) {
        byte[] data = objects.toByteArray();
        if (scheme == 1) {
            Deflater d = new Deflater();
            d.setInput(data);
            d.finish();
            // data.length+64 bytes is ample for these small inputs; deflate returns the count
            // written, and copyOf trims to it.
            byte[] z = new byte[data.length + 64];
            data = Arrays.copyOf(z, d.deflate(z));
        }
        // The 13 covers the scheme byte, the two lengths and the checksum, which is written as 0;
        // objects.size() is the uncompressed length.
        return new W().b(scheme).i(13 + data.length, objects.size()).w(data).i(0).toByteArray();
    }

    /**
     * The fixed twelve-byte identifier that an .m3g file starts with.
     */
    static final byte[] HEAD = new W().b(0xAB, 0x4A, 0x53, 0x52, 0x31, 0x38, 0x34, 0xBB, 0x0D, 0x0A, 0x1A, 0x0A).toByteArray();
    /**
     * sqrt(0.5) ≈ 0.7071 is both the sine and cosine of 45 degrees, so the quaternion
     * (0,0,S45,S45) turns 90 degrees about z.
     */
    static final float S45 = (float) Math.sqrt(.5);

    /**
     * Section 1 (zlib): header, image, texture, modes, material, appearance, vertex arrays in each
     * coding, vertex buffers, triangle strips in each index encoding. Section 2 (raw): keyframes,
     * tracks, mesh, animated group, camera, background, light, skeleton, skinned mesh, world.
     */
    byte[] world() {
        W a = new W(), b = new W();
        // Header object: version 1.0, no external references, both sizes 0 and an empty authoring
        // string.
        obj(a, 0, new W().b(1, 0, 0).i(0, 0).b(0));
        // A 2x2 RGB image, immutable, with no palette and twelve pixel bytes.
        int img = obj(a, 10, o3d().b(Image2D.RGB, 0).i(2, 2, 0, 12).b(255, 0, 0, 0, 255, 0, 0, 0, 255, 255, 255, 255));
        // No component or general transform, then the image, a black blend colour, and the
        // blending, wrap and filter codes; the test expects the last one, 209, to be
        // FILTER_LINEAR.
        int tex = obj(a, 17, o3d().b(0, 0).i(img).b(0, 0, 0, 228, 241, 240, 208, 209));
        // Depth test and write on, colour and alpha write on, ALPHA_ADD blending, an alpha
        // threshold of 128 and no depth offset.
        int cm = obj(a, 6, o3d().b(1, 1, 1, 1, CompositingMode.ALPHA_ADD, 128).f(0, 0));
        // Culling none, then the shading and winding codes, both lighting switches off and
        // perspective correction on.
        int pm = obj(a, 8, o3d().b(PolygonMode.CULL_NONE, 164, 168, 0, 0, 1));
        int mat = obj(a, 13, o3d().b(51, 51, 51, 204, 204, 204, 255, 0, 0, 0, 0, 0, 0).f(0).b(0)); // unread
        // Layer 0, the compositing mode, no fog, the polygon mode, the material and one texture.
        int ap = obj(a, 3, o3d().b(0).i(cm, 0, pm, mat, 1, tex));
        // Two-byte components, three per vertex, delta coded, four vertices; the last z, 300,
        // needs two bytes.
        int pos = obj(a, 20, o3d().b(2, 3, 1).s(4).d2(3, -1, -1, 0, 1, -1, 0, -1, 1, 0, 1, 1, 300));
        // Two-byte texture coordinates, two per vertex, stored raw.
        int tc = obj(a, 20, o3d().b(2, 2, 0).s(4).s(0, 0, 1, 0, 0, 1, 1, 1));
        // One-byte colours, four per vertex, delta coded; 255 and 156 come back as the signed
        // bytes -1 and -100.
        int col = obj(a, 20, o3d().b(1, 4, 1).s(4).d1(4, 255, 0, 0, 255, 0, 255, 0, 255, 0, 0, 255, 255, 100, 156, 1, 1));
        // White opaque default colour, positions with bias 1,2,3 and scale .5, no normals, the
        // colours, and one texture unit with zero bias and scale 1.
        int vb = obj(a, 21, o3d().i(-1, pos).f(1, 2, 3, .5f).i(0, col, 1, tc).f(0, 0, 0, 1));
        // Three raw one-byte positions along x: 0, 10 and 20.
        int skinPos = obj(a, 20, o3d().b(1, 3, 0).s(3).b(0, 0, 0, 10, 0, 0, 20, 0, 0));
        // Scale 1, no bias, and no normals, colours or texture coordinates.
        int skinVb = obj(a, 21, o3d().i(-1, skinPos).f(0, 0, 0, 1).i(0, 0, 0));
        // Int start 0 and one strip of four, decoded to 0,1,2,3.
        int strip = obj(a, 11, o3d().b(0).i(0, 1, 4));
        // Byte start 0 and one strip of three.
        int skinStrip = obj(a, 11, o3d().b(1).b(0).i(1, 3));
        // Short start 300 with strips of three and four, which become the three triangles the
        // first test expects.
        obj(a, 11, o3d().b(2).s(300).i(2, 3, 4));
        // Explicit int indices 9,8,7 in one strip of three.
        obj(a, 11, o3d().b(128).i(3, 9, 8, 7, 1, 3));
        obj(a, 11, o3d().b(129).i(3).b(200, 1, 2).i(1, 3));
        // The short index 30000 shows that two-byte indices keep their full value.
        obj(a, 11, o3d().b(130).i(3).s(1000, 2000, 30000).i(1, 3));

        // Float coded, three components, duration 2000, valid keys 0 to 2: z is 2 at 0 ms, 10 at
        // 1000 ms and 0 at 2000 ms.
        int move = obj(b, 19, o3d().b(176, 192, 0).i(2000, 0, 2, 3, 3, 0).f(0, 0, 2).i(1000).f(0, 0, 10).i(2000).f(0, 0, 0));
        // Four components, duration 1000, keys 0 and 1: the identity at 0 ms and 90 degrees about
        // z at 1000 ms.
        int turn = obj(b, 19, o3d().b(176, 192, 0).i(1000, 0, 1, 4, 2, 0).f(0, 0, 0, 1).i(1000).f(0, 0, S45, S45));
        // Speed 1, weight 1, an active interval of 0 to 0, and both reference times 0.
        int ctl = obj(b, 1, o3d().f(1, 1).i(0, 0).f(0).i(0));
        // Each track gives its keyframe sequence, the controller and the animated property.
        int t1 = obj(b, 2, o3d().i(move, ctl, AnimationTrack.TRANSLATION));
        int t2 = obj(b, 2, o3d().i(turn, ctl, AnimationTrack.ORIENTATION));
        // A second track on the same sequence, so bone B moves like the group.
        int t3 = obj(b, 2, o3d().i(move, ctl, AnimationTrack.TRANSLATION));
        // The vertex buffer, one submesh, its strip and its appearance.
        int mesh = obj(b, 14, node(null).i(vb, 1, strip, ap));
        // Animated by t1 and t2, with the mesh as its one child.
        int group = obj(b, 9, node(null, t1, t2).i(1, mesh));
        // Only a general matrix, with 10 in m[11], then the node fields, the projection type byte,
        // and a 60 degree fovy, aspect 1.5, near .5 and far 100.
        int cam = obj(b, 5, o3d().b(0, 1).f(1, 0, 0, 0, 0, 1, 0, 0, 0, 0, 1, 10, 0, 0, 0, 1)
                .b(1, 1, 255).i(-1).b(0).b(50).f(60, 1.5f, .5f, 100));
        // Colour 0x33,0x66,0x99 with alpha 0, no image, two mode bytes, a zero crop, and both
        // clears on.
        int bkg = obj(b, 4, o3d().b(0x33, 0x66, 0x99, 0).i(0).b(32, 32).i(0, 0, 0, 0).b(1, 1));
        // Attenuation 1,0,0, colour FF,80,40, OMNI mode, intensity 1, spot angle 45 and exponent
        // 0.
        int light = obj(b, 12, node(null).f(1, 0, 0).b(0xFF, 0x80, 0x40, Light.OMNI).f(1, 45, 0));
        int boneA = obj(b, 9, node(null).i(0));
        // Bone B rests 2 along z and is moved by t3.
        int boneB = obj(b, 9, node(at(0, 0, 2, 0, 0), t3).i(0));
        // Raised 1 along y and turned 90 degrees about x, above both bones.
        int skeleton = obj(b, 9, node(at(0, 1, 0, 90, 1)).i(2, boneA, boneB));
        // Each entry is given as bone, first vertex, count and weight: bone A covers vertices 0
        // and 1 with weight 1, and bone B covers vertices 1 and 2 with weight 3.
        int skin = obj(b, 16, node(null).i(skinVb, 1, skinStrip, ap, skeleton, 2, boneA, 0, 2, 1, boneB, 1, 2, 3));
        // Four children (camera, light, group, skin), then the active camera and the background.
        obj(b, 22, node(null).i(4, cam, light, group, skin, cam, bkg));
        // The identifier, the compressed first section, then the raw second section.
        return new W().w(HEAD).w(section(1, a)).w(section(0, b)).toByteArray();
    }

    /**
     * Copies are taken at draw time so later frames cannot change what was recorded.
     */
    record Drawn(VertexBuffer vb, float[] t, float[] xyz) {}

    final List<Drawn> drawn = new ArrayList<>();
    byte[] file;

    @Before
    public void host() {
        Activity a = Robolectric.buildActivity(Activity.class).setup().get();
        AppView view = new AppView(a, new Xmidlet()) {
            @Override
            public InputStream xResOpen(String name) {
                // Only w.m3g comes from the built bytes; other names go to the view's own
                // resources.
                return name.equals("w.m3g") ? new ByteArrayInputStream(file) : super.xResOpen(name);
            }

            @Override
            public void xRenderMesh(VertexBuffer vb, IndexBuffer ib, Appearance ap, Transform t) {
                FloatBuffer f = vb.m_verts.m_float;
                // xyz is null unless the buffer holds float positions, which the skinned mesh's
                // copy does.
                drawn.add(new Drawn(vb, t.m.clone(), f == null ? null : f.array().clone()));
                super.xRenderMesh(vb, ib, ap, t);
            }
        };
        view.surfaceCreated(view.getHolder());
        view.onWindowFocusChanged(true);
        file = world();
    }

    void render(World w) {
        // Cleared so that entry 0 is the plain mesh and entry 1 the skin, both from this frame
        // alone.
        drawn.clear();
        Graphics3D g = Graphics3D.getInstance();
        g.bindTarget(null, true, 0);
        g.render(w);
        g.releaseTarget();
    }

    World load() throws Exception {
        // The first root is taken to be the world.
        return (World) Loader.load("w.m3g")[0];
    }

    @Test
    public void loadsAndDrawsAWorld() {
        Xapp app = new Xapp();
        app.xLoad("w.m3g");
        World w = X.xWorld;
        Object3D[] roots = app.m_objects;
        // The world plus the four strips nothing refers to, which are expected after it, latest
        // first.
        assertEquals(5, roots.length);
        assertSame(w, roots[0]);
        // The decoded index buffers in that order; the two strips from 300 become triangles, with
        // the third reordered to 305,304,306.
        short[][] strips = {{1000, 2000, 30000}, {200, 1, 2}, {9, 8, 7}, {300, 301, 302, 303, 304, 305, 305, 304, 306}};
        for (int k = 0; k < 4; k++)
            assertArrayEquals(strips[k], ((IndexBuffer) roots[k + 1]).m_short);
        assertEquals(4, w.getChildCount());
        Camera cam = w.getActiveCamera();
        assertSame(cam, w.getChild(0));
        assertSame(cam, app.xCamera);
        assertEquals(60, cam.m_fovy, 0);
        assertEquals(0x336699, w.getBackground().getColor());
        Light light = (Light) w.getChild(1);
        assertEquals(.5f, light.m_color[1], .01f);
        assertEquals(Light.OMNI, light.m_mode);

        Mesh mesh = (Mesh) ((Group) w.getChild(2)).getChild(0);
        mesh.setUserID(7);
        assertSame(mesh, w.find(7)); // a grandchild
        assertSame(w, w.find(0)); // the world itself
        VertexBuffer vb = mesh.getVertexBuffer();
        assertArrayEquals(new short[] {-1, -1, 0, 1, -1, 0, -1, 1, 0, 1, 1, 300}, vb.m_verts.m_sb.array());
        // 255 and 156 read back as signed bytes.
        assertArrayEquals(new byte[] {-1, 0, 0, -1, 0, -1, 0, -1, 0, 0, -1, -1, 100, -100, 1, 1}, vb.m_colors.m_byte);
        assertArrayEquals(new short[] {0, 0, 1, 0, 0, 1, 1, 1}, vb.m_tcoords.m_sb.array());
        assertArrayEquals(new float[] {1, 2, 3}, vb.m_vbias, 0);
        assertArrayEquals(new short[] {0, 1, 2, 3}, mesh.getIndexBuffer(0).m_short);
        Appearance ap = mesh.getAppearance(0);
        Texture2D tex = ap.getTexture(0);
        assertEquals(2, ((Bitmap) tex.m_image.m_impl).getWidth());
        assertEquals(Texture2D.FILTER_LINEAR, tex.m_imageFilter);
        assertEquals(CompositingMode.ALPHA_ADD, ap.m_cm.getBlending());
        assertEquals(PolygonMode.CULL_NONE, ap.m_pm.m_culling);

        int frames = EGLContext.frames, draws = EGLContext.draws;
        render(w);
        assertEquals(frames + 1, EGLContext.frames);
        assertEquals(draws + 2, EGLContext.draws);
        // ALPHA_ADD is drawn with source alpha and one.
        assertTrue(EGLContext.calls.contains("glBlendFunc" + List.of(GL11.GL_SRC_ALPHA, GL11.GL_ONE)));
        // the mesh is seen from the camera, which stands 10 along z
        assertSame(vb, drawn.get(0).vb);
        // The camera's matrix is inverted for the view, so its 10 becomes -10.
        assertEquals(-10, drawn.get(0).t[11], 1e-5f);
        // Without animate, the skin keeps its rest positions 0, 10 and 20 along x.
        assertArrayEquals(new float[] {0, 0, 0, 10, 0, 0, 20, 0, 0}, drawn.get(1).xyz, 1e-5f);

        // A texture loaded from an image resource rather than from an .m3g file.
        Texture2D jpeg = X.xLoadTexture("c3.jpg", 1);
        assertEquals(256, jpeg.m_image.m_width);
        assertEquals(Texture2D.FILTER_LINEAR, jpeg.m_imageFilter);
    }

    @Test
    public void keyframesMoveAndTurnNodes() throws Exception {
        World w = load();
        Transform t = new Transform();
        Node group = w.getChild(2);
        // time zero, where playback starts, gives the first keys
        float[][] expect = {{0, 2, 1, 0}, {500, 6, S45, S45}, {3000, 0, 0, 1}};
        for (float[] e : expect) {
            w.animate((int) e[0]);
            group.getCompositeTransform(t);
            assertEquals(e[1], t.m[11], 1e-5f);
            assertEquals(e[2], t.m[0], 1e-5f);
            assertEquals(e[3], t.m[4], 1e-5f);
        }
        // an earlier time scans the keys again from the first
        w.animate(250);
        group.getCompositeTransform(t);
        // A quarter of the way from 2 to 10.
        assertEquals(4, t.m[11], 1e-5f);
    }

    @Test
    public void skinFollowsItsBones() throws Exception {
        World w = load();
        // At 500 ms bone B's track gives z 6, which is 4 beyond its rest at 2.
        w.animate(500);
        render(w);
        // bone B moved 4 along its skeleton's z, which the skeleton turns to -y; vertex 1 has
        // bone A's weight 1 and B's 3, vertex 2 B's alone
        assertArrayEquals(new float[] {0, 0, 0, 10, -3, 0, 20, -4, 0}, drawn.get(1).xyz, 1e-4f);
    }

    @Test
    public void refusedFileLoadsNothingAndKeepsTheWorld() throws Exception {
        Xapp app = new Xapp();
        app.xLoad("w.m3g");
        World w = X.xWorld;
        W a = new W();
        obj(a, 9, node(null).i(0));
        byte[] s = section(0, a);
        // Scheme byte 2 is neither raw nor zlib.
        s[0] = 2;
        file = new W().w(HEAD).w(s).toByteArray();
        // The loader gives null for such a file.
        assertNull(Loader.load("w.m3g"));
        app.xLoad("w.m3g");
        // A missing file must not clear the world either.
        app.xLoad("missing.m3g");
        assertSame(w, X.xWorld);
        assertSame(w, app.m_objects[0]);
        assertSame(w.getActiveCamera(), app.xCamera);
    }
}
