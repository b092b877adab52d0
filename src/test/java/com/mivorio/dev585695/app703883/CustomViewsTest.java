/*
 * Builds TintableImageView, AspectRatioImageView and SlidingPanel from attribute sets, lays them
 * out with exact sizes and checks their color filter, their measured sides and the fields they
 * read from attributes. ratioView gives each aspect view a 400x300 drawable so the ratio math has
 * known numbers, frame wraps a view in a FrameLayout it fills, and layOut measures and then places
 * a view at the origin. field reads private state by reflection where no getter is available.
 */
package com.mivorio.dev585695.app703883;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.drawable.GradientDrawable;
import android.view.View;
import android.view.View.MeasureSpec;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.FrameLayout;

import java.lang.reflect.Field;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** The custom views built from their styleable attributes, then measured and laid out. */
@RunWith(RobolectricTestRunner.class)
public class CustomViewsTest {
    /**
     * A set-up activity supplies the themed context that the styleable attributes are resolved
     * against.
     */
    private Activity activity;

    @Before
    public void setUp() {
        activity = Robolectric.buildActivity(Activity.class).setup().get();
    }

    @Test
    public void tintableImageViewTintsFromItsAttributeAndFollowsAStatefulList() {
        TintableImageView view = new TintableImageView(activity,
                Robolectric.buildAttributeSet().addAttribute(R.attr.tint, "#FF00FF00").build());
        view.setImageDrawable(new GradientDrawable());
        layOut(view, 48, 48);
        assertEquals(new PorterDuffColorFilter(Color.GREEN, PorterDuff.Mode.SRC_IN), view.getColorFilter());

        ColorStateList pressedRed = new ColorStateList(
                new int[][] {{android.R.attr.state_pressed}, {}}, new int[] {Color.RED, Color.BLUE});
        // In the unpressed state the list falls to its default entry, blue, and pressing the view
        // switches the filter to red, so the filter follows the view's drawable state.
        view.setTintList(pressedRed, PorterDuff.Mode.MULTIPLY);
        assertEquals(new PorterDuffColorFilter(Color.BLUE, PorterDuff.Mode.MULTIPLY), view.getColorFilter());
        view.setPressed(true);
        assertEquals(new PorterDuffColorFilter(Color.RED, PorterDuff.Mode.MULTIPLY), view.getColorFilter());
    }

    @Test
    public void aspectRatioImageViewDerivesOneSideForItsMode() {
        // Width mode: a 300-wide slot and a 400x300 drawable give a height of 225.
        AspectRatioImageView wide = ratioView("width", null);
        layOut(frame(wide, View.NO_ID), 300, 1000);
        assertEquals(300, wide.getWidth());
        assertEquals(225, wide.getHeight());

        // Height mode: a 150-high slot gives a width of 200.
        AspectRatioImageView high = ratioView("height", null);
        layOut(frame(high, View.NO_ID), 1000, 150);
        assertEquals(200, high.getWidth());
        assertEquals(150, high.getHeight());

        // Ancestor cap: half of the 300-wide ancestor leaves a 150 target width, so height 113.
        AspectRatioImageView capped = ratioView("width", "@id/recycler");
        FrameLayout ancestor = frame(capped, R.id.recycler);
        // The ancestor is 300 wide both in its layout params and in its measure spec, which gives
        // 150 at the 0.5 ratio.
        ancestor.setLayoutParams(new FrameLayout.LayoutParams(300, 1000));
        layOut(ancestor, 300, 1000);
        assertEquals(113, capped.getHeight());
    }

    @Test
    public void aspectRatioImageViewInAWindowWithoutItsAncestorMeasuresUncapped() {
        // The walk for the ancestor's id reaches the window root, whose parent is not a View.
        AspectRatioImageView view = ratioView("width", "@id/recycler");
        // The wrapping frame has no id, so the search for the recycler id finds nothing and the
        // width-mode result 300 by 225 (300 * 300 / 400) stands.
        activity.setContentView(frame(view, View.NO_ID));
        layOut(activity.getWindow().getDecorView(), 300, 1000);
        assertEquals(300, view.getWidth());
        assertEquals(225, view.getHeight());
    }

    @Test
    public void slidingPanelReadsItsDurationLoadsItsFadeAndLaysOutItsChildren() throws Exception {
        // panelDuration 500 is read into the duration field, while the fade is expected to be a
        // 300 ms AlphaAnimation regardless of it; vertical orientation stacks the children, so the
        // second one spans 40 to 100.
        SlidingPanel panel = new SlidingPanel(activity, Robolectric.buildAttributeSet()
                .addAttribute(android.R.attr.orientation, "vertical")
                .addAttribute(R.attr.panelDuration, "500")
                .build());
        View first = new View(activity);
        View second = new View(activity);
        panel.addView(first, new FrameLayout.LayoutParams(100, 40));
        panel.addView(second, new FrameLayout.LayoutParams(100, 60));
        layOut(panel, 100, 200);

        assertEquals(500, field(panel, "duration"));
        Animation fade = (Animation) field(panel, "fadeAnimation");
        assertTrue(fade instanceof AlphaAnimation);
        assertEquals(300, fade.getDuration());
        assertEquals(40, second.getTop());
        assertEquals(100, second.getBottom());
    }

    /**
     * widthRatio 0.5 is only set together with an ancestor id, since the ratio applies to that
     * ancestor's width.
     */
    private AspectRatioImageView ratioView(String mode, String parent) {
        org.robolectric.android.AttributeSetBuilder attrs = Robolectric.buildAttributeSet()
                .addAttribute(R.attr.aspectMode, mode);
        if (parent != null) {
            attrs.addAttribute(R.attr.aspectParent, parent).addAttribute(R.attr.widthRatio, "0.5");
        }
        AspectRatioImageView view = new AspectRatioImageView(activity, attrs.build());
        GradientDrawable drawable = new GradientDrawable();
        drawable.setSize(400, 300);
        view.setImageDrawable(drawable);
        return view;
    }

    /**
     * Pass View.NO_ID for a frame that must not match any ancestor lookup.
     */
    private FrameLayout frame(View child, int id) {
        FrameLayout frame = new FrameLayout(activity);
        frame.setId(id);
        frame.addView(child, new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
        return frame;
    }

    /**
     * Both specs are EXACTLY and the layout starts at 0,0, so getWidth and getHeight equal the
     * measured size unless the view overrides it.
     */
    private static void layOut(View view, int width, int height) {
        view.measure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY),
                MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY));
        view.layout(0, 0, width, height);
    }

    /**
     * getDeclaredField looks only at the runtime class itself, not its superclasses, so the field
     * must be declared there.
     */
    private static Object field(Object owner, String name) throws Exception {
        Field field = owner.getClass().getDeclaredField(name);
        field.setAccessible(true);
        return field.get(owner);
    }
}
