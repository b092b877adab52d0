/*
 * Checks that the process starts with MivorioApplication as its application, that its onCreate
 * stores the instance in the static appContext field, and that it creates the "playback"
 * notification channel the audio service posts its foreground notification on.
 */
package com.mivorio.dev585695.app703883;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.NotificationManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class MivorioApplicationTest {
    @Test
    public void processStartRunsTheApplicationsOnCreate() {
        assertTrue(RuntimeEnvironment.getApplication() instanceof MivorioApplication);
        assertSame(RuntimeEnvironment.getApplication(), MivorioApplication.appContext);
        NotificationManager notifications =
                RuntimeEnvironment.getApplication().getSystemService(NotificationManager.class);
        assertNotNull(notifications.getNotificationChannel("playback"));
    }
}
