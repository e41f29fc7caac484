// Stand-in for AdMob's AdSize: only the banner size is used.
package com.google.android.gms.ads;

public class AdSize {

    /**
     * Carries no width or height, unlike AdMob's 320 by 50 banner.
     */
    public static final AdSize BANNER = new AdSize();

    private AdSize() {
    }
}
