/*
 * Image view that sets its height equal to its measured width, so it always lays out as a square
 * sized by the width its parent allows.
 */
package com.telvonor.facebookvideosaver.utils;

import android.content.Context;
import android.support.v7.widget.AppCompatImageView;
import android.util.AttributeSet;

public class SquareImageView extends AppCompatImageView {
    public SquareImageView(Context context) {
        super(context);
    }

    public SquareImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public SquareImageView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        // Measures normally first, then replaces the height with the width; for example, 300 px
        // wide and 180 px tall becomes 300 by 300.
        setMeasuredDimension(getMeasuredWidth(), getMeasuredWidth());
    }
}
