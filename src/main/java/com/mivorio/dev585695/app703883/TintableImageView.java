/*
 * An ImageView that tints its drawable with a color picked from a ColorStateList by the view's
 * current drawable state. The color is applied as a color filter using a PorterDuff mode, SRC_IN
 * by default. The list is read from the tint attribute at construction and reapplied whenever the
 * drawable state changes and the list is stateful. setTintList replaces both the list and the mode
 * at runtime.
 */
package com.mivorio.dev585695.app703883;

import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.Resources;
import android.graphics.PorterDuff;
import android.support.v7.content.res.AppCompatResources;
import android.support.v7.widget.TintTypedArray;
import android.util.AttributeSet;
import android.widget.ImageView;

public class TintableImageView extends ImageView {
    private PorterDuff.Mode tintMode = PorterDuff.Mode.SRC_IN;
    private ColorStateList tintList;

    public TintableImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.loadAttributes(context, attrs, 0);
    }

    public TintableImageView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        this.loadAttributes(context, attrs, defStyle);
    }

    private void loadAttributes(Context context, AttributeSet attrs, int defStyle) {
        // A missing resource during attribute loading leaves the view untinted instead of failing
        // construction.
        try {
            // A null context skips attribute loading and leaves tintList null.
            if (context != null) {
                // The tint may be a color resource reference or an inline color.
                final TintTypedArray values = TintTypedArray.obtainStyledAttributes(context, attrs, R.styleable.TintableImageView, defStyle, 0);
                // A result of 0 means the attribute is not a resource reference, so it is then
                // read as an inline color.
                final int resId = values.getResourceId(R.styleable.TintableImageView_tint, 0);
                if (resId != 0) {
                    // AppCompatResources resolves color resources, including selector files, on
                    // older API levels too.
                    this.tintList = AppCompatResources.getColorStateList(context, resId);
                } else {
                    this.tintList = values.getColorStateList(R.styleable.TintableImageView_tint);
                }
                values.recycle();
                applyTint();
            }
        } catch (Resources.NotFoundException e) {
            // ignoring
        }
    }

    @Override
    protected void drawableStateChanged() {
        super.drawableStateChanged();
        // A non-stateful list gives the same color for every state, so reapplying it would change
        // nothing.
        if ((this.tintList != null) && (this.tintList.isStateful())) {
            applyTint();
        }
    }

    public final void setTintList(ColorStateList newTintList, PorterDuff.Mode newTintMode) {
        this.tintList = newTintList;
        this.tintMode = newTintMode;
        if (this.tintList != null) {
            // The fallback 0 is used when no state in the list matches. With SRC_IN, that
            // transparent color makes the drawable disappear.
            super.setColorFilter(this.tintList.getColorForState(getDrawableState(), 0), this.tintMode);
            invalidate();
        } else {
            // A null list removes any existing filter.
            super.clearColorFilter();
        }
    }

    private void applyTint() {
        if (this.tintList != null) {
            // Unlike setTintList, a null list here leaves any previously set filter in place.
            setColorFilter(this.tintList.getColorForState(getDrawableState(), 0), this.tintMode);
        }
    }
}
