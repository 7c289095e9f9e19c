package com.tordenex.mayada.hanawi;

import android.app.Activity;
import android.view.View;
import android.widget.LinearLayout;

/**
 * Stand-in for the ad network, which is not rebuilt here: it shows no ad. The ad space is hidden
 * so the list takes its room.
 */
final class AdManager {

    private AdManager() {
    }

    static void attach(Activity activity, LinearLayout layout) {
        if (layout != null) {
            layout.setVisibility(View.GONE);
        }
    }

    static void refresh() {
        // no ads to refresh
    }
}
