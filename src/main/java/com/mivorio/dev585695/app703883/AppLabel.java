package com.mivorio.dev585695.app703883;

import android.content.Context;

/**
 * Supplies the app label the screens fall back on when sharing.
 */
final class AppLabel {
    private AppLabel() {
    }

    /** The resource id of the app's label. */
    static int resolve(Context context) {
        return context.getApplicationInfo().labelRes;
    }

    /** The string of res; for 0, the label the package manager shows for the app. */
    static String getLabel(Context context, int res) {
        if (res == 0) {
            return String.valueOf(context.getApplicationInfo().loadLabel(context.getPackageManager()));
        }
        return context.getString(res);
    }
}
