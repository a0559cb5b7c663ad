/*
 * Sets particle positions directly, steps Xparticles and XparticleColumn with update(seconds), and
 * compares the mesh's vertex shorts with quads built by quad(). Positions are given in units of
 * X.I, while the drawn shorts come out in whole units, as the expected arrays show.
 */
package x;

import static org.junit.Assert.assertArrayEquals;

import java.lang.reflect.Field;
import java.nio.ShortBuffer;

import org.junit.Before;
import org.junit.Test;

import altaria.microedition.m3g.VertexArray;
import altaria.microedition.m3g.VertexBuffer;

/**
 * Particles move and their camera-facing quads reach the mesh's vertex array.
 */
public class ParticlesTest {
    static final int U = X.I;

    /** The positions the mesh draws: its vertex buffer's array. */
    static short[] drawn(Xmesh q) throws ReflectiveOperationException {
        // Both fields are private, so the buffer's backing array is reached by reflection.
        Field verts = VertexBuffer.class.getDeclaredField("m_verts"), sb = VertexArray.class.getDeclaredField("m_sb");
        verts.setAccessible(true);
        sb.setAccessible(true);
        return ((ShortBuffer) sb.get(verts.get(q.m_mesh.getVertexBuffer()))).array();
    }

    /** The four corners of a quad of radius 1 around (x,y,z), facing a camera at heading 0. */
    static short[] quad(int x, int y, int z) {
        return new short[] {(short) (x - 1), (short) y, (short) (z + 1), (short) (x - 1), (short) y, (short) (z - 1),
                (short) (x + 1), (short) y, (short) (z + 1), (short) (x + 1), (short) y, (short) (z - 1)};
    }

    static short[] cat(short[]... quads) {
        short[] r = new short[quads.length * 12];
        for (int k = 0; k < quads.length; k++)
            System.arraycopy(quads[k], 0, r, k * 12, 12);
        return r;
    }

    @Before
    public void heading0() {
        // cos 1 and sin 0 put the camera at heading 0, the orientation that quad() assumes.
        X.m_camCos = 1;
        X.m_camSin = 0;
    }

    @Test
    public void particlesMoveByVelocityAndGravity() throws Exception {
        Xparticles p = new Xparticles(2, null, 16, U, -8 * U);
        p.set(0, 0, 0, 10 * U, 2 * U, 0, 4 * U);
        p.set(1, 5 * U, 5 * U, 5 * U, 0, 0, 0);
        // Particle 0 at z 10 moves (2,0,4): vz becomes 4 - 8*.5 = 0, so z stays 10 and x reaches
        // 1. Particle 1 at z 5 gets vz -4 and falls to 3. The next half second gives vz -4 and -8,
        // so z 8 and -1.
        p.update(.5f);
        // half a second: x by 2*.5; gravity takes 4 from each z velocity first, then z moves;
        // the last particle is the first quad
        assertArrayEquals(cat(quad(5, 5, 3), quad(1, 0, 10)), drawn(p));
        p.update(.5f);
        assertArrayEquals(cat(quad(5, 5, -1), quad(2, 0, 8)), drawn(p));
    }

    @Test
    public void columnWrapsAndHidesForAFrame() throws Exception {
        X.xRanInit();
        XparticleColumn c = new XparticleColumn(3, null, 16, U, 10 * U, 20 * U, 4 * U);
        c.m_xyz = new int[] {0, 0, 5 * U, 0, 0, 19 * U, -11 * U, 0, 5 * U};
        c.update(.5f);
        // rising 2: the second leaves the top, the third is beyond -x; both wrap and hide
        short[] hidden = new short[12];
        assertArrayEquals(cat(hidden, hidden, quad(0, 0, 7)), drawn(c));
        c.update(0);
        // update(0) shows where the wrapped ones landed: the third moves from x -11 to 9 (20
        // across), and the second from z 21 to 1 (20 down).
        assertArrayEquals(cat(quad(9, 0, 7), quad(0, 0, 1), quad(0, 0, 7)), drawn(c));
    }
}
