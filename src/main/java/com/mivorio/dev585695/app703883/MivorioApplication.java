package com.mivorio.dev585695.app703883;

import android.content.Context;
import android.content.res.Resources;
import android.support.multidex.MultiDex;

import com.squareup.leakcanary.RefWatcher;

public class MivorioApplication extends AirBopApplication {
    private static Resources resources;
    static Context appContext;
    private RefWatcher squareInstance;

    @Override // android.content.ContextWrapper
    protected void attachBaseContext(Context base) {
        super.attachBaseContext(base);
        // MultiDex.install must run here, after super, before any class in a secondary dex file is
        // loaded.
        MultiDex.install(this);
    }

    @Override // android.app.Application
    public void onCreate() {
        super.onCreate();
        squareInstance = RefWatcher.DISABLED;
        // Static copies let code without a Context reach resources; they stay null until onCreate
        // runs.
        resources = getResources();
        appContext = getApplicationContext();
        // Touching the holders creates the singletons at startup
        AppState firstState = AppState.Holder.INSTANCE;
        AppState secondState = AppState.Holder.INSTANCE;
        AppState thirdState = AppState.Holder.INSTANCE;
        AppState fourthState = AppState.Holder.INSTANCE;
        // AppState holders are read before AppInitializer.init(this), and AppServices holders only
        // after it.
        AppInitializer.init(this);
        AppServices firstServices = AppServices.Holder.INSTANCE;
        AppServices secondServices = AppServices.Holder.INSTANCE;
    }
}
