/*
 * Stand-in for the ad loader: ads are not rebuilt, so the screens' ad calls do nothing and the
 * ad layout stays empty. Not part of the app's own logic.
 */
package com.lormelix.mydu;

import android.app.Activity;
import android.widget.LinearLayout;

public final class AdLoader {

    private AdLoader() {
    }

    public static void load(Activity activity, LinearLayout adLayout) {
    }

    public static void resume() {
    }

    public static void clear() {
    }
}
