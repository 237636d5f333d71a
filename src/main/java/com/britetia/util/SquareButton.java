/*
 * A LinearLayout whose height is measured from its width spec.
 */
package com.britetia.util;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.LinearLayout;

public class SquareButton extends LinearLayout {
    public SquareButton(Context context) {
        super(context);
    }

    public SquareButton(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * A MeasureSpec keeps its size in the low bits, so subtracting 40 keeps the mode: an EXACTLY
     * spec of 300 px becomes an EXACTLY height of 260 px.
     */
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // height follows the width spec, slightly reduced
        super.onMeasure(widthMeasureSpec, widthMeasureSpec - 40);
    }
}
