/*
 * A LinearLayout that adds no behavior of its own; it has only the two-argument constructor, which
 * layout inflation uses.
 */
package com.kk.xx.wifi.ftp;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.LinearLayout;

/**
 * The container that the main screen puts its ad view into.
 */
public class CustomChildFocusableLayout extends LinearLayout {
    public CustomChildFocusableLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
