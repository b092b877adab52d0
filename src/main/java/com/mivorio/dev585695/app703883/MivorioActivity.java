package com.mivorio.dev585695.app703883;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

/**
 * Base of the app's screens: sets the content view through the {@link #setContentView()} hook,
 * shows Up when a parent screen can be reached and hands the toolbar colours to the subclass.
 */
public abstract class MivorioActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView();
        if (isToolbarEnabled() && isParentReachable()) {
            ActionBar actionBar = getSupportActionBar();
            if (actionBar != null) {
                actionBar.setDisplayHomeAsUpEnabled(true);
            }
        }
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        // There is no toolbar image to take a swatch from, so WHITE ("no swatch") is passed.
        onToolbarSwatchReady(Color.WHITE, Color.WHITE);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            Class<?> parent = findParentClass(this);
            if (parent != null) {
                Intent intent = new Intent(this, parent);
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(intent);
            }
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    protected boolean isParentReachable() {
        return false;
    }

    protected boolean isToolbarEnabled() {
        return true;
    }

    protected boolean isDetailActivity() {
        return false;
    }

    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    public String[] getParentClassNamesArray() {
        return new String[0];
    }

    protected String getActivityTypeForAnalytics() {
        return "";
    }

    protected String getActivityTitleForAnalytics() {
        return String.valueOf(getTitle());
    }

    /** Sets the screen's content view; called from onCreate. */
    protected void setContentView() {
    }

    /** Called after onCreate with the toolbar colours; Color.WHITE means "no swatch". */
    protected void onToolbarSwatchReady(int swatchColor, int textColor) {
    }

    protected void setToolbarTitle(int resId) {
        setTitle(resId);
    }

    /** Finishes menu creation; addBaseItems asks for the base screen's own items (there are none). */
    protected boolean onCreateOptionsMenu(MenuInflater inflater, Menu menu, boolean addBaseItems) {
        return super.onCreateOptionsMenu(menu);
    }

    /** The first class named by the activity's parent class names that can be loaded, or null. */
    private static Class<?> findParentClass(MivorioActivity activity) {
        for (String name : activity.getParentClassNamesArray()) {
            try {
                return Class.forName(name);
            } catch (ClassNotFoundException e) {
                // Not part of this build: try the next name.
            }
        }
        return null;
    }

    /** Tells whether a screen has a parent screen it can go Up to. */
    static class ParentChecker {
        ParentChecker() {
        }

        /** True iff the activity names a loadable parent class; the flavour adds no condition. */
        boolean isReachable(Activity a, String flavour) {
            return a instanceof MivorioActivity && findParentClass((MivorioActivity) a) != null;
        }
    }
}
