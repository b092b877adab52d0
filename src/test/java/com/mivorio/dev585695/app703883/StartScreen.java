/*
 * Finds a launcher activity among those the package manager resolves for MAIN/LAUNCHER, opens it
 * through ScreenTestSupport, and prints a text snapshot of its title, now-playing text, list rows
 * and player controls. The screen property picks an activity by its simple-name suffix, and an
 * empty value takes the first match. Every view lookup runs after open() returns and before
 * close(), so those two calls bracket the whole snapshot.
 */
package com.mivorio.dev585695.app703883;

import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.PorterDuffColorFilter;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Starts the app as a person opens it, with Robolectric as its Android host: the manifest's first
 * launcher screen (or the one named by -Dscreen) is created, started and resumed with its services
 * connected, and what it shows is printed. Run only when named:
 * {@code mvn -B -o test -Dtest=StartScreen [-Dscreen=Audio224391]}.
 */
@RunWith(RobolectricTestRunner.class)
public class StartScreen {
    @Test
    public void start() throws Exception {
        // The empty default makes the suffix filter below accept every launcher entry.
        String wanted = System.getProperty("screen", "");
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
        String name = null;
        for (ResolveInfo entry : RuntimeEnvironment.getApplication().getPackageManager().queryIntentActivities(launcher, 0)) {
            // The name == null check keeps only the first match. The leading dot makes
            // "Audio224391" match "com.mivorio.dev585695.app703883.Audio224391" but not a class
            // named "XAudio224391".
            if (name == null && (wanted.isEmpty() || entry.activityInfo.name.endsWith("." + wanted))) {
                name = entry.activityInfo.name;
            }
        }
        // This fails with the wanted name in the message when nothing matched, for example when
        // the property names an activity without a launcher filter.
        assertNotNull("no launcher screen " + wanted, name);
        // asSubclass throws ClassCastException if the resolved class is not an Activity.
        Class<? extends Activity> screenClass = Class.forName(name).asSubclass(Activity.class);
        ScreenTestSupport<? extends Activity> s = new ScreenTestSupport<>(screenClass, screenClass.getSimpleName());
        Activity screen = s.open();

        StringBuilder out = new StringBuilder("\n").append(screenClass.getSimpleName())
                .append(": \"").append(screen.getTitle()).append("\"\nNow playing: ")
                .append(text(screen, R.id.track_title)).append("\nRows:\n");
        RecyclerView rows = screen.findViewById(R.id.recycler);
        // getChildCount counts only the rows the RecyclerView currently has attached, not every
        // adapter item, so a long list prints only its laid-out rows.
        for (int i = 0; i < rows.getChildCount(); i++) {
            TextView title = rows.getChildAt(i).findViewById(R.id.row_title);
            // A row is marked as current when its title is bold. A null typeface counts as not
            // current.
            boolean current = title.getTypeface() != null && title.getTypeface().isBold();
            out.append(current ? "  * " : "    ").append(title.getText()).append(" - ")
                    .append(text(rows.getChildAt(i), R.id.row_description)).append('\n');
        }
        // When the play button is not visible, the snapshot reports the pause button as shown.
        out.append("Controls: ").append(shown(screen, R.id.play) ? "play" : "pause").append(" button shown; ")
                .append("shuffle ").append(icon(screen, R.id.indicator_shuffle)).append(", repeat ")
                .append(icon(screen, R.id.indicator_repeat)).append("; time ")
                .append(text(screen, R.id.time_current)).append(" / ").append(text(screen, R.id.time_total));
        System.out.println(out);
        s.close();
    }

    private static String text(Activity screen, int id) {
        // The search starts from the decor view, so it covers the whole window.
        return text(screen.getWindow().getDecorView(), id);
    }

    private static String text(View parent, int id) {
        TextView view = parent.findViewById(id);
        // Hidden and gone views print as an empty string instead of their stale text.
        return view.getVisibility() == View.VISIBLE ? view.getText().toString() : "";
    }

    private static boolean shown(Activity screen, int id) {
        return screen.findViewById(id).getVisibility() == View.VISIBLE;
    }

    /** The indicator's icon and tint, e.g. "ic_repeat_one_black_24dp #ffffffff". */
    private static String icon(Activity screen, int id) {
        ImageView view = screen.findViewById(id);
        // The tint is read only from a PorterDuffColorFilter and printed as eight hex digits. For
        // example, an int color of -1 formats as " #ffffffff".
        String tint = view.getColorFilter() instanceof PorterDuffColorFilter
                ? String.format(" #%08x", ((PorterDuffColorFilter) view.getColorFilter()).getColor()) : "";
        // Robolectric's drawable shadow keeps the resource id the drawable was inflated from, and
        // that id is mapped back to its entry name.
        return screen.getResources().getResourceEntryName(shadowOf(view.getDrawable()).getCreatedFromResId()) + tint;
    }
}
