/*
 * Adds MivorioPreferencesFragment to the content view of a plain AppCompatActivity and checks that
 * it reaches the resumed state with its preference list view built; commitNow runs the transaction
 * at once, so the asserts see its result.
 */
package com.mivorio.dev585695.app703883;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.support.v7.app.AppCompatActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MivorioPreferencesFragmentTest {
    @Test
    public void attachesInAnAppCompatActivity() {
        AppCompatActivity activity = Robolectric.buildActivity(AppCompatActivity.class).setup().get();
        MivorioPreferencesFragment fragment = new MivorioPreferencesFragment();
        activity.getSupportFragmentManager().beginTransaction()
                .add(android.R.id.content, fragment).commitNow();
        assertTrue(fragment.isResumed());
        assertNotNull(fragment.getListView());
    }
}
