// Stand-in for the ad service, which is not rebuilt here: it shows no ad and only keeps the
// calls the screen makes.
package com.cyrevik.Abdulbasit;

import android.app.Activity;
import android.view.View;
import android.widget.LinearLayout;

public final class AdHelper {
    private AdHelper() {}

    public static void loadContentAd(Activity activity, LinearLayout adLayout) {
        if (adLayout != null) {
            adLayout.setVisibility(View.GONE);
        }
    }

    public static void onActivityRestart() {}
}
