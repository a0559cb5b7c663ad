/*
 * Checks the matrix code against hand-worked numbers. It covers a general 4x4 matrix times its
 * inverse, the order in which a Transformable combines translation, orientation, scale and its own
 * matrix, and how TriangleStripArray turns strips into an indexed triangle list.
 */
package altaria.microedition.m3g;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * The rules the scene graph rests on: matrix algebra, T R S M composites, strips to triangles.
 */
public class TransformTest {
    /**
     * Every part differs from identity, so a wrong order shows in the result. The axis (0,0,2) is
     * not unit length, yet the expected values below treat it as a quarter turn about z.
     */
    static Transformable trsm() {
        Transformable n = new Transformable();
        n.setTranslation(1, 2, 3);
        n.setOrientation(90, 0, 0, 2);
        n.setScale(2, 3, 4);
        Transform m = new Transform();
        m.postTranslate(0, 0, 1);
        n.setTransform(m);
        return n;
    }

    @Test
    public void generalMatrixTimesItsInverseIsIdentity() {
        Transformable n = trsm();
        n.setOrientation(30, 1, 2, 3);
        Transform a = new Transform();
        n.getCompositeTransform(a);
        Transform p = new Transform();
        // Identity except for the last four entries, so the product is a general matrix and invert
        // cannot get by on rotation and translation alone.
        p.set(new float[] {1, 0, 0, 0, 0, 1, 0, 0, 0, 0, 1, 0, .5f, .25f, .125f, 2});
        a.postMultiply(p);
        Transform b = new Transform();
        b.set(a);
        b.invert();
        b.postMultiply(a);
        assertArrayEquals(new Transform().m, b.m, 1e-5f);
    }

    @Test
    public void compositeIsTranslateRotateScaleMatrix() {
        Transformable n = trsm();
        Transform c = new Transform();
        n.getCompositeTransform(c);
        // (1,1,1) by M (1,1,2), S (2,3,8), R (-3,2,8), T (-2,4,11); a direction skips T and M
        float[] v = {1, 1, 1, 1, 1, 0, 0, 0};
        c.transform(v);
        assertArrayEquals(new float[] {-2, 4, 11, 1, 0, 2, 0, 0}, v, 1e-5f);
        // catCompositeTransform multiplies on the right, as postTranslate and postScale do
        Transform t = new Transform();
        t.postTranslate(5, 0, 0);
        t.postScale(10, 10, 10);
        t.postTranslate(1, 0, 0);
        // Worked: the composite takes (1,1,1) to (-2,4,11); the translate by 1 gives (-1,4,11),
        // the scale by 10 gives (-10,40,110) and the translate by 5 gives (-5,40,110).
        n.catCompositeTransform(t);
        v = new float[] {1, 1, 1, 1};
        t.transform(v);
        assertArrayEquals(new float[] {-5, 40, 110, 1}, v, 1e-4f);
    }

    @Test
    public void stripsBecomeTrianglesKeepingWinding() {
        TriangleStripArray s = new TriangleStripArray(new int[] {0, 1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11}, new int[] {5, 3, 2, 2});
        assertTrue(s.m_triangles);
        // The five-strip gives (0,1,2), then (2,1,3) with the pair swapped to keep the winding,
        // then (2,3,4). The three-strip gives (5,6,7), and the two two-index strips give no
        // triangle.
        assertArrayEquals(new short[] {0, 1, 2, 2, 1, 3, 2, 3, 4, 5, 6, 7}, s.m_short);
        // A single strip is kept as a strip, so m_triangles is false and its indices are left as
        // given.
        TriangleStripArray one = new TriangleStripArray(new int[] {5, 6, 7, 8}, new int[] {4});
        assertFalse(one.m_triangles);
        assertArrayEquals(new short[] {5, 6, 7, 8}, one.m_short);
    }
}
