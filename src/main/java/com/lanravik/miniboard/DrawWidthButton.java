package com.lanravik.miniboard;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.Button;

/**
 * The control bar's width button: it shows which stroke width is chosen.
 */
public class DrawWidthButton extends Button {
    public DrawWidthButton(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /** idx 0, 1 or 2, for the widths 2, 4 and 6. */
    public void setDrawWidthIdx(int idx) {
        setText(getResources().getStringArray(R.array.draw_widths)[idx]);
    }
}
