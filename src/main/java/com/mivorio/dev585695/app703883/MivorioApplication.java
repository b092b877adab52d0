/*
 * Sets up the application process. Multidex is installed at attach time. At creation, leak
 * watching is set to disabled, the resources and application context are stored in static fields,
 * and the app singletons are created in a fixed order.
 */
package com.mivorio.dev585695.app703883;

import android.content.Context;
import android.content.res.Resources;
import android.support.multidex.MultiDex;

import com.squareup.leakcanary.RefWatcher;

public class MivorioApplication extends AirBopApplication {
    private static Resources resources;
    static Context appContext;
    private RefWatcher refWatcher;

    @Override
    protected void attachBaseContext(Context base) {
        super.attachBaseContext(base);
        // This runs before onCreate, so classes from secondary dex files can load during startup.
        MultiDex.install(this);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        refWatcher = RefWatcher.DISABLED;
        resources = getResources();
        appContext = getApplicationContext();
        // Touching the holders creates the singletons at startup
        AppState state = AppState.Holder.INSTANCE;
        // AppState is read before AppInitializer.init(this), and AppServices only after it.
        AppInitializer.init(this);
        AppServices services = AppServices.Holder.INSTANCE;
    }
}
