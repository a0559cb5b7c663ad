// Stand-in for the ad SDK's banner sizes, which are not served.
package com.google.ads;

public class AdSize {
    /**
     * BANNER has no size here, unlike the SDK's 320x50 banner.
     */
    public static final AdSize BANNER = new AdSize();
}
