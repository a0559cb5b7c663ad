/*
 * Builds an Xapp with a camera at (3,-4,0) looking at the origin, with a 90 degree field of view
 * and depths 1 to 100. It then checks the camera's transform and which points of radius 1 xVisible
 * and xVisible2d accept.
 */
package x;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import altaria.microedition.m3g.AppView;
import altaria.microedition.m3g.Camera;
import altaria.microedition.m3g.Transform;

/**
 * The camera helpers of an Xapp hosted by AppView.
 */
@RunWith(RobolectricTestRunner.class)
public class CameraTest {
    @Test
    public void cameraLooksAtHeadsAndSeesWhatIsInFront() {
        new AppView(Robolectric.buildActivity(Activity.class).setup().get(), new Xmidlet());
        X.xSinInit();
        Xapp app = new Xapp();
        app.xCamera = new Camera();
        app.xCameraFovZminZmax(90, 1, 100);
        app.m_ctanh = 1; // the side planes: 45 degrees across
        app.m_ctan = .6f; // a landscape screen's narrower vertical
        app.set(3, -4, 0);
        app.xCameraLookAt(0, 0, 0);
        // the camera stands at (3,-4,0), looks down its -z to the origin, its x level, its y up
        Transform t = new Transform();
        app.xCamera.getTransform(t);
        // The columns are the origin as a point, then the directions -z, x and y; they come out as
        // the place (3,-4,0), the unit vector (-.6,.8,0) toward the origin, a level x (.8,.6,0)
        // and world z as up.
        float[] v = {0, 0, 0, 1, 0, 0, -1, 0, 1, 0, 0, 0, 0, 1, 0, 0};
        t.transform(v);
        assertArrayEquals(new float[] {3, -4, 0, 1, -.6f, .8f, 0, 0, .8f, .6f, 0, 0, 0, 0, 1, 0}, v, 1e-5f);

        assertTrue(app.xVisible(0, 0, 0, 1));
        // From the camera this point lies 10 along the view and 8 along x, and atan(8/10) is about
        // 39 degrees, inside the 45.
        assertTrue(app.xVisible(3.4f, 8.8f, 0, 1)); // 39 degrees to the right
        assertFalse(app.xVisible(6, -8, 0, 1)); // behind
        assertFalse(app.xVisible(40, 30, 0, 1)); // far to the right
        assertFalse(app.xVisible(-120, 160, 0, 1)); // beyond zmax

        // 450 degrees is 90: facing -x on the ground
        app.xCameraHeadingSet(450);
        assertEquals(90, X.m_camHeading, 0);
        // From (3,-4) facing -x, (-7,-4) is 10 ahead, (13,-4) is 10 behind and (3,6) is 10 off to
        // the side, at 90 degrees.
        assertTrue(app.xVisible2d(-7, -4, 1));
        assertFalse(app.xVisible2d(13, -4, 1));
        assertFalse(app.xVisible2d(3, 6, 1));
    }
}
