// Stand-in for the ad SDK banner manager; ads are not rebuilt.
package com.mivorio.dev585695.app703883;

import android.app.Activity;
import android.view.View;
import android.widget.LinearLayout;

final class AdManager {
    private AdManager() {
    }

    /** Shows no banner: the ad area is emptied and hidden. */
    static void loadAds(Activity activity, LinearLayout container) {
        if (container != null) {
            container.removeAllViews();
            container.setVisibility(View.GONE);
        }
    }

    static void refresh() {
    }
}
