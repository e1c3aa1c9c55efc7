package com.bradabex.ttb.codebase;

import android.content.Context;
import android.graphics.Color;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Filter bar above a feed: one entry per filter of the screen's "filters" config, in config order.
 * Tapping an entry marks it active and tells the listener its itemsField and entry map.
 */
public class TableFiltersView extends LinearLayout {

    protected List<TextView> entryViews = new ArrayList<>();
    protected int activeFilter = 0;

    public TableFiltersView(Context context, Map<String, Object> filters, final TableFilterListener listener) {
        super(context);
        setOrientation(HORIZONTAL);

        for (Object value : filters.values()) {
            final Map<String, Object> entry = (Map<String, Object>) value;
            final int index = entryViews.size();

            TextView entryView = new TextView(context);
            entryView.setText(AppConfig.getInstance().getTranslatedText((String) entry.get("title")));
            entryView.setTypeface(AppConfig.getInstance().getCurrentFont(entryView.getTypeface()));
            entryView.setGravity(Gravity.CENTER);
            entryView.setPadding(8, 24, 8, 24);
            entryView.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    setActiveFilter(index);
                    listener.onTableFilterChanged((String) entry.get("itemsField"), entry);
                }
            });
            addView(entryView, new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1));
            entryViews.add(entryView);
        }
        setActiveFilter(0);
    }

    /**
     * Marks the entry at index as active; the listener is not called.
     */
    public void setActiveFilter(int index) {
        activeFilter = index;
        for (int i = 0; i < entryViews.size(); i++) {
            boolean active = i == index;
            entryViews.get(i).setBackgroundColor(active ? Color.parseColor("#1E3A5F") : Color.TRANSPARENT);
            entryViews.get(i).setTextColor(active ? Color.WHITE : Color.parseColor("#1E3A5F"));
        }
    }

    public int getActiveFilter() {
        return activeFilter;
    }
}
