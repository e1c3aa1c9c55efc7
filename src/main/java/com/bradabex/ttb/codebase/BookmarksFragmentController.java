/*
 * Shows the bookmarks screen. It inflates the layout, sets up the header and settings button, and
 * attaches a BookmarkAdapter. When a row is clicked, it passes that row's bookmark to
 * navigateOnClick.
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
import java.util.List;
import java.util.Map;

public class BookmarksFragmentController extends BaseScreenFragment {
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
         final View rootView = inflater.inflate(
                 R.layout.bookmarks_view, container, false);
     	setupHeader(rootView);
	    addSettingsButton();
		final ListView listView = (ListView) rootView.findViewById(R.id.listView);
    	// Left empty because the adapter reads its rows from BookmarkManager by group.
    	List<Map<String, Object>> arr = new ArrayList<Map<String, Object>>();

    	BookmarkAdapter adapter = new BookmarkAdapter(getActivity().getBaseContext(), this, this.extraConfig, arr);
    	listView.setAdapter(adapter);
    	listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
    		   @Override
    		   public void onItemClick(AdapterView<?> parent, final View view, int position, long id) {
    		      Map<String, Object> rowItem = ((BookmarkAdapter) parent.getAdapter()).getItem(position);
    		      // The section config is found from the same position, so that its onclick
    		      // setting can be copied into extraConfig before navigation reads it.
    		      Map<String, Object> sectionModel = ((BookmarkAdapter) parent.getAdapter()).getConfigByPosition(position);
    		      // If the section has no onclick key, extraConfig keeps whatever it already held.
    		      if(sectionModel.containsKey("onclick")){
    		    	  extraConfig.put("onclick", sectionModel.get("onclick"));
    		      }
    		      BookmarksFragmentController.this.navigateOnClick(rowItem, null);
    		   }
    		});    	
        return rootView;
	}
	
}
