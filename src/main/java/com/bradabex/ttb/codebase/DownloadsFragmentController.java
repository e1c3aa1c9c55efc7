/*
 * Shows the downloads screen: it inflates the layout, sets up the header and settings button, and
 * binds a DownloadsAdapter to the list. The adapter fills the empty list itself. A click passes
 * the entry's data to navigateOnClick, taking it from inside the wrapper when the row is a queued
 * download.
 */
package com.bradabex.ttb.codebase;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;

import com.bradabex.ttb.R;

import java.util.ArrayList;
import java.util.Map;

public class DownloadsFragmentController extends BaseScreenFragment {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState){
        View view = inflater.inflate(R.layout.downloads_view, container, false);

        setupHeader(view);

        addSettingsButton();

        ListView listView = view.findViewById(R.id.listView);
        DownloadsAdapter adapter = new DownloadsAdapter(requireContext(),this,extraConfig, new ArrayList<Map<String, Object>>());
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The adapter disables the placeholder row, so item here is either a stored entry
                // or a queue wrapper.
                Map<String,Object> item = ((DownloadsAdapter)parent.getAdapter()).getItem(position);
                Map<String, Object> itemData;
                if(item.containsKey("operation"))
                    itemData = ((DownloadOperation)item.get("operation")).getData();
                else itemData = item;
                navigateOnClick(itemData,null);
            }
        });

        return view;
    }
}
