/*
 * A LinearLayout that reads a per-instance duration from its XML attributes and loads a fade
 * animation once at construction. Its listener hides the panel with GONE when an animation ends.
 * SavedState carries one int through a Parcel so the panel's state can survive view recreation.
 */
package com.mivorio.dev585695.app703883;

import android.content.Context;
import android.content.res.TypedArray;
import android.os.Parcel;
import android.os.Parcelable;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.LinearLayout;

public class SlidingPanel extends LinearLayout {
	private int duration = 300;
    private boolean hidden = false;
    private Animation fadeAnimation = null;

    public SlidingPanel(final Context context, final AttributeSet attrs) {
		super(context, attrs);
		final TypedArray values = context.obtainStyledAttributes(attrs, R.styleable.SlidingPanel, 0, 0);
		// 300 is used when the attribute is absent.
		duration = values.getInt(R.styleable.SlidingPanel_panelDuration, 300);
		// Recycling returns the TypedArray to the shared pool, so every attribute must be read
		// before this call.
		values.recycle();
        // The animation is loaded once per panel here, not each time it is needed.
        fadeAnimation = AnimationUtils.loadAnimation(context, R.anim.fade);
	}

    /**
     * Listener to set visibility=gone after animation finished.
     */
    final Animation.AnimationListener animationListener = new Animation.AnimationListener() {
        @Override
        public final void onAnimationStart(final Animation animation) {
        }

        @Override
        public final void onAnimationEnd(final Animation animation) {
            // GONE rather than INVISIBLE, so the panel also stops taking layout space once the
            // animation has played.
            setVisibility(View.GONE);
        }

        @Override
        public final void onAnimationRepeat(final Animation animation) {
        }
    };

    static class SavedState extends BaseSavedState {
        int state;

        private SavedState(Parcel in) {
            super(in);
            // The int is read after super(in) because writeToParcel writes the superclass state
            // first and then state; both sides must keep this order.
            state = in.readInt();
        }

        @Override
        public void writeToParcel(Parcel out, int flags) {
            super.writeToParcel(out, flags);
            out.writeInt(state);
        }

        /**
         * CREATOR is the static field the Parcelable mechanism looks up to rebuild SavedState
         * objects from a Parcel.
         */
        public static final Parcelable.Creator<SavedState> CREATOR = new Parcelable.Creator<SavedState>() {
            public SavedState createFromParcel(Parcel in) {
                return new SavedState(in);
            }

            public SavedState[] newArray(int size) {
                return new SavedState[size];
            }
        };
    }
}
