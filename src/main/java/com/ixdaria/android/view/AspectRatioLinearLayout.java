/*
 * Measures a LinearLayout to an optional preferred size and an optional width:height ratio, read
 * from XML attributes or set in code, then hands exact specs to the normal LinearLayout measuring.
 * Preferred sizes are applied to the incoming specs first, and the ratio then fits the largest box
 * of that shape inside the resulting bounds. Each setter requests a new layout, so a change takes
 * effect on the next measure pass.
 */
package com.ixdaria.android.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.widget.LinearLayout;

import com.ixdaria.android.R;

public class AspectRatioLinearLayout extends LinearLayout {

    private float widthRatio = 0.0f;
    private float heightRatio = 0.0f;
    private int preferredWidth = 0;
    private int preferredHeight = 0;

    public AspectRatioLinearLayout(Context context) {
        super(context);
    }

    public AspectRatioLinearLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        readAttrs(context, attrs);
    }

    public AspectRatioLinearLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        readAttrs(context, attrs);
    }

    private void readAttrs(Context context, AttributeSet attrs) {
        // The current field values serve as defaults, so missing attributes leave both ratios at
        // 0, which disables the ratio, and both preferred sizes at 0, which leaves them unused;
        // dimensions are truncated to whole pixels.
        TypedArray styledAttrs = context.obtainStyledAttributes(attrs, R.styleable.AspectRatioLinearLayout, 0, 0);
        widthRatio = styledAttrs.getFloat(R.styleable.AspectRatioLinearLayout_widthRatio, widthRatio);
        heightRatio = styledAttrs.getFloat(R.styleable.AspectRatioLinearLayout_heightRatio, heightRatio);
        preferredWidth = (int)styledAttrs.getDimension(R.styleable.AspectRatioLinearLayout_preferredWidth, preferredWidth);
        preferredHeight = (int)styledAttrs.getDimension(R.styleable.AspectRatioLinearLayout_preferredHeight, preferredHeight);
        // The TypedArray has to be recycled once read and must not be used after this call.
        styledAttrs.recycle();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int w = MeasureSpec.getSize(widthMeasureSpec);
        int h = MeasureSpec.getSize(heightMeasureSpec);

        int widthMode = MeasureSpec.getMode(widthMeasureSpec);
        int heightMode = MeasureSpec.getMode(heightMeasureSpec);

        int width;
        int height;

        // A preferred size only shrinks the spec size and never grows it, except under
        // UNSPECIFIED where it is taken as is. The mode becomes EXACTLY, so it also works
        // under UNSPECIFIED or AT_MOST.
        if(preferredWidth > 0) {
            w = widthMode == MeasureSpec.UNSPECIFIED ? preferredWidth : Math.min(preferredWidth, w);
            widthMode = MeasureSpec.EXACTLY;
        }

        if(preferredHeight > 0) {
            h = heightMode == MeasureSpec.UNSPECIFIED ? preferredHeight : Math.min(preferredHeight, h);
            heightMode = MeasureSpec.EXACTLY;
        }

        // The ratio is applied only when both parts are positive; if either is zero the bounds
        // pass through unchanged with their original modes.
        if(widthRatio > 0.0f && heightRatio > 0.0f) {

            float ratio = this.widthRatio / this.heightRatio;

            // The box is height-limited when the bounds are wider than the ratio. With a 2:1
            // ratio, 1000x400 gives 2.5 > 2, so width becomes 800 and height stays 400; 400x1000
            // gives 0.4, so width stays 400 and height becomes 200. Under an UNSPECIFIED height
            // the height bound is ignored and the width decides.
            if (heightMode != MeasureSpec.UNSPECIFIED && w / (float) h > ratio) {
                width = (int) (h * ratio);
                height = h;
            }
            else {
                width = w;
                height = (int) (w / ratio);
            }

            // Both dimensions are forced exact so the LinearLayout lays its children out in the
            // computed box rather than sizing itself to them.
            widthMode = MeasureSpec.EXACTLY;
            heightMode = MeasureSpec.EXACTLY;
        } else {
            width = w;
            height = h;
        }

        super.onMeasure(MeasureSpec.makeMeasureSpec(width, widthMode),
                MeasureSpec.makeMeasureSpec(height, heightMode));
    }

    /**
     * Passing zero for either part disables the ratio on the next measure.
     */
    public void setAspectRatio(float widthRatio, float heightRatio) {
        this.widthRatio = widthRatio;
        this.heightRatio = heightRatio;
        requestLayout();
    }

    public void setPreferredWidth(int preferredWidth) {
        this.preferredWidth = preferredWidth;
        requestLayout();
    }

    public void setPreferredHeight(int preferredHeight) {
        this.preferredHeight = preferredHeight;
        requestLayout();
    }
}
