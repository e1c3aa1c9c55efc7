package com.bradabex.ttb.codebase;

import android.content.Context;
import android.text.Layout;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

/**
 * TextView cut with an ellipsis when its text does not fit in its max lines. Listeners hear when
 * the text starts or stops being cut.
 */
public class EllipsizingTextView extends TextView {

    public interface EllipsizeListener {
        void ellipsizeStateChanged(boolean ellipsized);
    }

    private final List<EllipsizeListener> ellipsizeListeners = new ArrayList<>();
    private boolean ellipsized;

    public EllipsizingTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setEllipsize(TextUtils.TruncateAt.END);
    }

    public void addEllipsizeListener(EllipsizeListener listener) {
        ellipsizeListeners.add(listener);
    }

    public void removeAllEllipsizeListeners() {
        ellipsizeListeners.clear();
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);

        Layout layout = getLayout();
        if (layout == null) {
            return;
        }
        int lastLine = layout.getLineCount() - 1;
        boolean cut = lastLine >= 0 && layout.getEllipsisCount(lastLine) > 0;
        if (cut != ellipsized) {
            ellipsized = cut;
            // A copy, because a listener may remove itself while being told.
            for (EllipsizeListener listener : new ArrayList<>(ellipsizeListeners)) {
                listener.ellipsizeStateChanged(cut);
            }
        }
    }
}
