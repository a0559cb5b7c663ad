/*
 * Drives AppActivity under Robolectric for tests that need the whole game. The constructor resets
 * sound state, builds the activity, bridges the Java ME layer to the view, then feeds the view the
 * surface callbacks and focus. Touches go to the view and keys to the activity; tap and key hold
 * the press until the game has taken it from the Xevent queue. Every wait goes through await,
 * which polls a condition on the test thread while running the main looper, because the game runs
 * on its own thread.
 */
package com.telbevex.ctsolitairelite;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.PixelFormat;
import android.os.Looper;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.SurfaceHolder;

import java.lang.reflect.Field;
import java.lang.reflect.Proxy;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer;

import altaria.microedition.m3g.AppView;
import x.X;
import x.Xapp;
import x.Xevent;
import x.Xmidlet;
import x.Xsound;

/**
 * Starts the game as Android does: AppActivity, then the surface created and changed at a screen
 * size, then window focus. Input goes through the view and the activity, as a player's does.
 */
public class GameHost {
    public final ActivityController<AppActivity> controller;
    public final AppActivity activity;
    public final AppView view;

    public GameHost(int width, int height) {
        // Each launch starts as a new process does, with a device that plays sounds.
        X.xSoundOff = false;
        Xsound.dispose();
        // Every MediaPlayer data source gets a 100 ms sound with no preparation delay.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(100, 0));
        controller = Robolectric.buildActivity(AppActivity.class).setup();
        activity = controller.get();
        view = activity.m_view;
        // Bridged before the surface calls below, so the Java ME copy of X already points at the
        // view when they run.
        bridgeJavaMe(view);
        SurfaceHolder holder = view.getHolder();
        // No real surface exists, so the callbacks Android would make are called here in its
        // order: created, then changed with format and size.
        view.surfaceCreated(holder);
        view.surfaceChanged(holder, PixelFormat.RGB_565, width, height);
        controller.windowFocusChanged(true);
    }

    /**
     * Robolectric loads javax.* classes outside its sandbox, so the Java ME layer sees its own copy
     * of x.X. On Android one class loader holds both; this points that copy's m_sys at the view.
     */
    public static void bridgeJavaMe(AppView view) {
        try {
            ClassLoader system = ClassLoader.getSystemClassLoader();
            Class<?> xsys = system.loadClass("x.Xsys");
            // Each call on the proxy looks up AppView's public method with the same name and
            // parameter types and invokes it on this view, so the system loader's Xsys is served
            // by the sandbox's AppView.
            Object host = Proxy.newProxyInstance(system, new Class<?>[] {xsys}, (proxy, method, args) ->
                    AppView.class.getMethod(method.getName(), method.getParameterTypes()).invoke(view, args));
            // The receiver is null because m_sys is static; only the system loader's X is changed
            // here.
            system.loadClass("x.X").getField("m_sys").set(null, host);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    public Xapp app() {
        try {
            Field midlet = AppView.class.getDeclaredField("m_midlet");
            midlet.setAccessible(true);
            return ((Xmidlet) midlet.get(view)).m_canvas.m_app;
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    /**
     * Waits for the game thread to reach a state, running the main looper meanwhile.
     */
    public void await(String what, BooleanSupplier condition, long ms) {
        long end = System.currentTimeMillis() + ms;
        while (!condition.getAsBoolean()) {
            // The condition is tested before the deadline, so one that already holds returns at
            // once, even with ms 0.
            if (System.currentTimeMillis() > end)
                fail("timed out waiting for " + what);
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(5);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
        // One last run of the looper, so tasks queued as the condition came true have run before
        // the caller goes on.
        shadowOf(Looper.getMainLooper()).idle();
    }

    public void touch(int action, int x, int y) {
        long t = SystemClock.uptimeMillis();
        // Down time and event time are the same instant and no meta keys are set; the event is
        // recycled once the view has handled it.
        MotionEvent e = MotionEvent.obtain(t, t, action, x, y, 0);
        view.onTouchEvent(e);
        e.recycle();
    }

    public void tap(int x, int y) {
        touch(MotionEvent.ACTION_DOWN, x, y);
        // Without the hold, the release could be queued before the game read the press; EventTest
        // shows that this gives a separate key-0 event instead of clearing the key that was read.
        hold();
        touch(MotionEvent.ACTION_UP, x, y);
    }

    public void key(int keyCode) {
        press(keyCode);
        hold();
        release(keyCode);
    }

    public void press(int keyCode) {
        activity.onKeyDown(keyCode, new KeyEvent(KeyEvent.ACTION_DOWN, keyCode));
    }

    public void release(int keyCode) {
        activity.onKeyUp(keyCode, new KeyEvent(KeyEvent.ACTION_UP, keyCode));
    }

    /**
     * Holds a key or finger down until the game has read the press, as a hand does.
     */
    void hold() {
        try {
            Field tail = Xevent.class.getDeclaredField("m_eqtl");
            tail.setAccessible(true);
            // The tail is the event just queued; capturing that object keeps the wait on it even
            // if later events arrive.
            Xevent press = (Xevent) tail.get(null);
            await("the game to read the press", () -> !press.m_new, 10000);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    /**
     * Ends the game thread as the activity's end does (without System.exit) and waits for it.
     */
    public void stop() {
        // A paused game waits to be resumed before it can see that it is told to stop.
        if (app().m_pause)
            controller.resume();
        if (!activity.isFinishing())
            view.stop();
        await("the game to end", activity::isFinishing, 10000);
    }
}
