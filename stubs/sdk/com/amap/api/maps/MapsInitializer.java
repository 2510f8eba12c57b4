// Stand-in for the AMap map SDK's MapsInitializer (the vendor SDK can't be had): privacy flags and a version string.
package com.amap.api.maps;

import android.content.Context;

public final class MapsInitializer {
    private static boolean privacyShown, privacyAgreed;

    private MapsInitializer() {}

    public static void updatePrivacyShow(Context context, boolean shown, boolean contains) { privacyShown = shown && contains; }

    public static void updatePrivacyAgree(Context context, boolean agreed) { privacyAgreed = agreed; }

    public static void initialize(Context context) {
        if (!privacyShown || !privacyAgreed) throw new IllegalStateException("privacy not agreed");
    }

    public static String getVersion() { return "stand-in"; }
}
