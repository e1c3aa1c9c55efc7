/*
 * A RelativeLayout with only the layout inflation constructor and no behavior of its own.
 */
package com.bradabex.ttb.codebase;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.RelativeLayout;

public class HeaderView extends RelativeLayout{
    public HeaderView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
