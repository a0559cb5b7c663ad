// Stand-in for the ad SDK's banner view, which is not served: a view that shows nothing and
// loads nothing.
package com.google.ads;

import android.app.Activity;
import android.view.View;

public class AdView extends View {
    public AdView(Activity activity, AdSize adSize, String adUnitId) {
        super(activity);
    }

    public void loadAd(AdRequest request) {
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Always 0 by 0, unlike the SDK's banner, which measures to its ad size.
        setMeasuredDimension(0, 0);
    }
}
