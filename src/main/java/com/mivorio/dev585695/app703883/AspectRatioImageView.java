/*
 * Sizes an ImageView so its drawable keeps its own aspect ratio. The target box is the measure
 * spec size minus padding, optionally capped by a fraction of a chosen ancestor's size. The aspect
 * mode then picks which side follows the other, and exact specs go to ImageView.onMeasure. Layout
 * attributes are read once in the constructor into final fields, and each measure pass uses them.
 */
package com.mivorio.dev585695.app703883;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.ImageView;

public class AspectRatioImageView extends ImageView {
    private final double heightRatio;
    private final int parentId;
    private final boolean useHeightRatio;
    private final boolean useWidthRatio;
    private final double widthRatio;

    public AspectRatioImageView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    /**
     * Defaults are mode 0, no ancestor and both ratios at 1.0. The fields are final, so changing
     * them needs a new view.
     */
    public AspectRatioImageView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        TypedArray typedArray = context.obtainStyledAttributes(attrs, R.styleable.AspectRatioImageView, defStyle, 0);
        // The mode is a bit set: 1 scales height from width, 2 scales width from height, 3 fits
        // both. The default 0 leaves plain ImageView measuring.
        this.useWidthRatio = (typedArray.getInt(R.styleable.AspectRatioImageView_aspectMode, 0) & 1) == 1;
        this.useHeightRatio = (typedArray.getInt(R.styleable.AspectRatioImageView_aspectMode, 0) & 2) == 2;
        // NO_ID means no ancestor cap.
        this.parentId = typedArray.getResourceId(R.styleable.AspectRatioImageView_aspectParent, View.NO_ID);
        this.widthRatio = typedArray.getFloat(R.styleable.AspectRatioImageView_widthRatio, 1.0f);
        this.heightRatio = typedArray.getFloat(R.styleable.AspectRatioImageView_heightRatio, 1.0f);
        // The TypedArray is released after the last read and must not be touched after this.
        typedArray.recycle();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        View.MeasureSpec.getMode(widthMeasureSpec);
        View.MeasureSpec.getMode(heightMeasureSpec);
        View.MeasureSpec.getSize(widthMeasureSpec);
        View.MeasureSpec.getSize(heightMeasureSpec);
        int paddingWidth = getPaddingLeft() + getPaddingRight();
        int paddingHeight = getPaddingTop() + getPaddingBottom();
        double targetWidth = View.MeasureSpec.getSize(widthMeasureSpec) - paddingWidth;
        double targetHeight = View.MeasureSpec.getSize(heightMeasureSpec) - paddingHeight;
        // Limit the target size to a fraction of the size of the ancestor with the given id
        if (this.parentId != View.NO_ID && (this.widthRatio != 1.0d || this.heightRatio != 1.0d)) {
            // The walk ends at the window root, whose parent is not a View.
            for (ViewParent ancestor = getParent(); ancestor instanceof View; ancestor = ancestor.getParent()) {
                View parent = (View) ancestor;
                // The nearest ancestor with the id is used. The break below ends the search even
                // when it has no layout params.
                if (parent.getId() == this.parentId) {
                    ViewGroup.LayoutParams params = parent.getLayoutParams();
                    if (params != null) {
                        double parentWidth;
                        // A positive fixed layout size in pixels is preferred. Otherwise the
                        // ancestor's measured size is used, which is 0 until it has been measured.
                        // Example: width 400, ratio 0.5, padding 20 gives 180.
                        if (params.width > 0) {
                            parentWidth = (params.width * this.widthRatio) - paddingWidth;
                        } else {
                            parentWidth = (parent.getMeasuredWidth() * this.widthRatio) - paddingWidth;
                        }
                        double parentHeight;
                        if (params.height > 0) {
                            parentHeight = (params.height * this.heightRatio) - paddingHeight;
                        } else {
                            parentHeight = (parent.getMeasuredHeight() * this.heightRatio) - paddingHeight;
                        }
                        // The cap can only shrink the target, and a non-positive ancestor size is
                        // ignored. Example: target 300 with cap 180 becomes 180.
                        targetHeight = parentHeight > 0.0d && targetHeight > parentHeight ? parentHeight : targetHeight;
                        targetWidth = parentWidth > 0.0d && targetWidth > parentWidth ? parentWidth : targetWidth;
                    }
                    break;
                }
            }
        }
        Drawable d = getDrawable();
        if (d != null) {
            // With both bits set, the drawable is fitted inside the box. Example: intrinsic
            // 200x100 and target 300x120 give scale min(1.5, 1.2) = 1.2, so 240x120 plus padding.
            if (this.useWidthRatio && this.useHeightRatio) {
                double intrinsicWidth = d.getIntrinsicWidth();
                double intrinsicHeight = d.getIntrinsicHeight();
                // Drawables without an intrinsic size report a non-positive value, so normal
                // measuring is used instead.
                if (intrinsicWidth <= 0.0d || intrinsicHeight <= 0.0d) {
                    super.onMeasure(widthMeasureSpec, heightMeasureSpec);
                    return;
                }
                // Math.abs keeps the scale non-negative when padding exceeds the spec size and a
                // target turns negative.
                double scale = Math.min(Math.abs(targetWidth / intrinsicWidth), Math.abs(targetHeight / intrinsicHeight));
                // Adding 0.5 before the int cast rounds to nearest.
                super.onMeasure(View.MeasureSpec.makeMeasureSpec(((int) ((intrinsicWidth * scale) + 0.5d)) + paddingWidth, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(((int) ((scale * intrinsicHeight) + 0.5d)) + paddingHeight, View.MeasureSpec.EXACTLY));
                return;
            } else if (this.useWidthRatio) {
                double intrinsicWidth = d.getIntrinsicWidth();
                if (intrinsicWidth > 0.0d) {
                    // The incoming width spec is kept, and the height becomes exact at targetWidth
                    // * ih / iw. Example: target 300 with intrinsic 200x100 gives 150 plus
                    // vertical padding.
                    super.onMeasure(widthMeasureSpec, View.MeasureSpec.makeMeasureSpec(((int) (((targetWidth * d.getIntrinsicHeight()) / intrinsicWidth) + 0.5d)) + paddingHeight, View.MeasureSpec.EXACTLY));
                    return;
                } else {
                    super.onMeasure(widthMeasureSpec, heightMeasureSpec);
                    return;
                }
            } else if (this.useHeightRatio) {
                double intrinsicHeight = d.getIntrinsicHeight();
                if (intrinsicHeight > 0.0d) {
                    // This mirrors the width case with the height spec kept. Example: target
                    // height 120 with intrinsic 200x100 gives width 240 plus horizontal padding.
                    super.onMeasure(View.MeasureSpec.makeMeasureSpec(((int) (((d.getIntrinsicWidth() * targetHeight) / intrinsicHeight) + 0.5d)) + paddingWidth, View.MeasureSpec.EXACTLY), heightMeasureSpec);
                    return;
                } else {
                    super.onMeasure(widthMeasureSpec, heightMeasureSpec);
                    return;
                }
            }
        }
        // Reached when there is no drawable or the aspect mode is 0.
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }
}
