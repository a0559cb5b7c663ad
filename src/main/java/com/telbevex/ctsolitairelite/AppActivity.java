/*
 * Android activity that shows the game view full screen and forwards lifecycle and key events to
 * it. On SDK 3 and up it also adds a banner ad that starts invisible. On small screens the ad is
 * stacked above the view; on larger ones it is pinned to the bottom edge. The activity then hands
 * the ad and its request to the view. On SDK 5 and up, a background thread stores in X.m_gtv
 * whether the device reports a TV feature.
 */
package com.telbevex.ctsolitairelite;

import android.app.Activity;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.view.Display;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.Window;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.google.ads.AdRequest;
import com.google.ads.AdSize;
import com.google.ads.AdView;

import altaria.microedition.m3g.AppView;

import x.X;
import x.Xmidlet;

public class AppActivity extends Activity {

    AppView m_view;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The window feature has to be requested before setContentView is called below.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);

        // The API level is read by parsing the string field Build.VERSION.SDK.
        if (Integer.parseInt(Build.VERSION.SDK) >= 3) {
            LinearLayout layout = null;
            RelativeLayout layoutr = null;
            RelativeLayout.LayoutParams params = null;
            Display display = getWindowManager().getDefaultDisplay();
            int width = display.getWidth();
            int height = display.getHeight();
            // A screen counts as small if either side is at most 480 pixels; for example, 800x480
            // is small and 1280x720 is not.
            boolean small = width <= 480 || height <= 480;
            if (small) {
                layout = new LinearLayout(this);
                layout.setOrientation(LinearLayout.VERTICAL);
                layout.setHorizontalGravity(Gravity.CENTER_HORIZONTAL);
                setContentView(layout);
            }
            else {
                layoutr = new RelativeLayout(this);
                params =
                    new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT,
                        RelativeLayout.LayoutParams.WRAP_CONTENT);
                // On larger screens the banner is aligned to the bottom and drawn over the game
                // view, because it is added after the view.
                params.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
                setContentView(layoutr);
            }

            AdView adView = new AdView(this, AdSize.BANNER, "YOUR_AD_UNIT_ID");
            adView.setFocusable(false);

            AdRequest request = new AdRequest();
            adView.loadAd(request);

            m_view = new AppView(this, new Xmidlet());

            if (small) {
                layout.addView(adView);
                layout.addView(m_view);
            }
            else {
                layoutr.addView(m_view);
                layoutr.addView(adView, params);
            }

            // The ad starts hidden, and the view keeps references to both the ad and its request.
            adView.setVisibility(AdView.INVISIBLE);
            m_view.m_adView = adView;
            m_view.m_adRequest = request;
        }
        else {
            m_view = new AppView(this, new Xmidlet());
            setContentView(m_view);
        }

        if (Integer.parseInt(Build.VERSION.SDK) >= 5) {
            try {
                final PackageManager p = getPackageManager();
                // The feature query runs on its own thread, so X.m_gtv may be read before this
                // thread sets it.
                Thread t = new Thread(new Runnable() {
                    @Override
                    public void run() {
                        X.m_gtv =
                            p.hasSystemFeature("com.google.android.tv");
                    }
                });
                t.start();
            }
            catch (Throwable ignore) {}
        }
        // The view is started only after the layout is built.
        m_view.start();
    }

    @Override
    protected void onDestroy() {
        m_view.stop();
        super.onDestroy();
        // After the view is stopped, the process exits, so no static state carries into a later
        // launch.
        System.exit(0);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Both key handling and the returned result come from the view.
        return m_view.onKeyDown(keyCode, event);
    }

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        return m_view.onKeyUp(keyCode, event);
    }

    @Override
    protected void onPause() {
        // The view is paused before the superclass call and resumed after it in onResume.
        m_view.pause(true);
        super.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();
        m_view.pause(false);
    }

    static final boolean ADMOB = true;

}
