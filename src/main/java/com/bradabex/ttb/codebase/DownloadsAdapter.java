/*
 * Lists finished downloads, newest first, followed by the downloads still in the manager's queue,
 * with a single "No Downloads" row when both are empty. Stored entries are plain maps. Queue items
 * are wrapped in a map under the "operation" key, and both getView and the fragment's click
 * handler unwrap them. When a queued download completes, its row's listener records the entry and
 * calls reloadDownloads, which rebuilds the list from the manager.
 */
package com.bradabex.ttb.codebase;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.bradabex.ttb.R;
import com.bradabex.ttb.codebase.util.AsyncFileDownloader;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public class DownloadsAdapter extends ArrayAdapter<Map<String,Object>>{

    protected Map<String,Object> config;
    protected Context context;
    protected List<Map<String,Object>> data = new ArrayList<>();

    public DownloadsAdapter(final Context context, final DownloadsFragmentController controller, final Map<String,Object> config, List<Map<String,Object>> data) {
        super(context, R.layout.list_withouticon_right, data);
        this.context = context;
        this.config = config;
        // The same list instance was handed to super, so reloadDownloads refills it in place
        // rather than replacing it, keeping both views of the data in step.
        this.data = data;

        // Filling the list here means a new adapter shows stored downloads without the caller
        // loading anything.
        reloadDownloads();
    }

    protected void reloadDownloads(){
        List<Map<String, Object>> all = DownloadManager.getInstance(context).getByGroup(DownloadManager.DOWNLOADS);
        // Sorts the entries by their "yyyy-MM-dd" "date" value, latest first.
        Collections.sort(all, new StringDateComparator());
        data.clear();
        data.addAll(all);
        notifyDataSetChanged();
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        Map<String,Object> item = getItem(position);

        Map<String,Object> itemDesc;
        DownloadOperation operation = null;
        if(item != null && item.containsKey("operation")) {
            operation = (DownloadOperation) item.get("operation");
            itemDesc = operation.getData();
        } else {
            itemDesc = item;
        }

        // Each row gets its own copy of config, so anything written into the copy leaves the
        // shared config untouched.
        Map<String,Object> mergedConfig = new HashMap<>();
        mergedConfig.putAll(config);
        final ListViewRow rowView = ListViewRowFactory.createRowView(getContext(), mergedConfig, itemDesc, parent);

        // A null item only comes from the placeholder position that getCount adds when nothing is
        // stored or queued.
        if(item == null){
            TextView labelView = rowView.findViewById(R.id.label);
            if(labelView!=null)
                labelView.setText(AppConfig.getInstance().getTranslatedText("No Downloads"));
            rowView.setIndicatorText("");
        } else if(operation != null) {
            rowView.displayProgressBar();
            final String downloadUrl = operation.getUrl();
            final Map<String,Object> downloadData = itemDesc;
            // On completion the item is recorded under DOWNLOADS (unless it failed) and the list
            // reloads, so it moves from the queue section to the dated entries.
            operation.getDownloader().setListener(new AsyncFileDownloader.DownloadListener() {
                @Override
                public void onComplete(String filePath) {
                    rowView.hideProgressBar();
                    if (!filePath.isEmpty()) {
                        DownloadManager.getInstance().addEntry(downloadUrl, DownloadManager.DOWNLOADS, downloadData);
                    }
                    reloadDownloads();
                }
            });
        }
        return rowView;
    }

    @Override
    public int getCount() {
        int queueCount = DownloadManager.getInstance().getQueue().size();
        // Reserves one row for the placeholder when the total is zero. For example, 3 entries and
        // 2 queued give 5 rows, while 0 and 0 give 1.
        return data.size() + queueCount == 0 ? 1 : data.size() + queueCount;
    }

    @Override
    public Map<String,Object> getItem(int position) {
        int queueCount = DownloadManager.getInstance().getQueue().size();
        // Positions are laid out as stored entries first, then queue items. With 3 entries,
        // position 4 maps to queue index 1. Past that range the result is null.
        if(position < data.size())
            return data.get(position);
        else if (position < data.size() + queueCount){
            Map<String,Object> operations = new HashMap<>();
            operations.put("operation",DownloadManager.getInstance().getQueue().get(position - data.size()));
            return operations;
        } else return null;
    }

    @Override
    public boolean isEnabled(int position) {
        // Disabling the null placeholder row keeps it from being clicked.
        return getItem(position) != null;
    }

    private static class StringDateComparator implements Comparator<Map<String,Object>>
    {
        private SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault());

        @Override
        public int compare(Map<String,Object> lhs, Map<String,Object> rhs) {
            try {
                // Comparing rhs against lhs reverses the natural date order. A missing or
                // unparsable date makes the pair count as equal.
                return dateFormat.parse((String)rhs.get("date")).compareTo(dateFormat.parse((String)lhs.get("date")));
            } catch (Exception e) {
                e.printStackTrace();
            }
            return 0;
        }
    }
}
