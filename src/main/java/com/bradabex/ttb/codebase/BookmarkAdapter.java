/*
 * Builds a sectioned bookmark list for a ListView. The constructor reads the group names from the
 * "bookmarks" config, sorts them, and loads each group's saved entries from BookmarkManager into
 * sectionData. getCount, getItem and getConfigByPosition all map a flat list position onto that
 * data in the same way, placing one header row before each group when there is more than one
 * group. getView turns a null item into a header row and an empty map into a "no bookmarks" row,
 * and isEnabled makes both unselectable.
 */
package com.bradabex.ttb.codebase;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.bradabex.ttb.R;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class BookmarkAdapter extends ArrayAdapter<Map<String, Object>>{
	protected Context context;
	protected Map<String, Object> config;
	/**
	 * Maps a group name to its rows; a group with no bookmarks holds one empty map so that it
	 * still shows a row.
	 */
	private Map<String, List<Map<String, Object>>> sectionData = new HashMap<String, List<Map<String, Object>>>();
	/**
	 * Holds the sorted group names, which set both the section order and the order in which
	 * positions are looked up.
	 */
	private List<String> sectionKeys = new ArrayList<String>();
	
	public BookmarkAdapter(Context context,
			BookmarksFragmentController parentController,
			Map<String, Object> extraConfig,
    		List<Map<String, Object>> items) {
		super(context, R.layout.list_withouticon_right, items);
		this.context = context;
		this.config = extraConfig;

		Map<String, Object> bookmarks = (Map <String, Object>) AppConfig.getInstance().getObject("bookmarks");

		List<String> keys = new ArrayList<String>();
		keys.addAll(bookmarks.keySet());
		Collections.sort(keys);

		for (String group : keys) {
			List<Map<String, Object>> data = BookmarkManager.getInstance(context).getByGroup(group);
			if (data.size() == 0) {
				// The empty placeholder lets the section show a message row instead of
				// disappearing; getView and isEnabled detect it by its zero keys.
				data.add(new HashMap<String, Object>());
			}
			this.sectionKeys.add(group);
			this.sectionData.put(group, data);
		}
		this.notifyDataSetChanged();
	}

	
	@Override
	public View getView(int position, View convertView, ViewGroup parent){
		Map<String, Object> rowItem = getItem(position);
		Map<String, Object> sectionModel = getConfigByPosition(position);
		if (rowItem != null) {
			Map<String, Object> config = new HashMap<String, Object>(); 
			config.putAll(this.config);
			// Section config is copied over the adapter-wide config, so a key set in both takes
			// the section's value.
			config.putAll(sectionModel);
	        ListViewRow listRow = ListViewRowFactory.createRowView(getContext(), config, rowItem, parent);
	        if (rowItem.keySet().size() == 0) {
	        	TextView title = (TextView) listRow.findViewById(R.id.label);
	        	if (title != null) {
	        		title.setText(
					AppConfig.getInstance().getTranslatedText((String)this.config.get("noBookmarksText"))
	        	);
	        	}
	        	
	        	listRow.setIndicatorText("");
			}
	        return listRow;
			
		}else{
			LayoutInflater inflater = (LayoutInflater) this.context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			// The header layout name gets the current text-direction suffix before the lookup.
			View sectionRow = inflater.inflate(ResourceMap.getInstance().getLayoutId(this.context, "list_section" + AppConfig.getInstance().getTextDirection()), parent, false);
			TextView title = (TextView) sectionRow.findViewById(R.id.label);
			String sectionTitle = AppConfig.getInstance().getTranslatedText((String) sectionModel.get("title"));
			if (title != null) {
				title.setText(sectionTitle);
			}
			sectionRow.setClickable(false);
			return sectionRow;
		}
	}



	public int getCount() {
		int count = 0;
		// Example with groups A (2 rows) and B (1 row): positions 0 and 3 are headers, 1–2 are A's
		// rows and 4 is B's, so the count is 3 + 2 = 5. With a single group no headers are added
		// and the count is its row count; with no groups it is 0.
		if (this.sectionData.size() > 1) {
			for (String section : sectionKeys) {
				count += this.sectionData.get(section).size() + 1;
			}
		} else {
			for (String section : this.sectionKeys) {
				count = this.sectionData.get(section).size();
			}
		}
		return count;
	}

	@Override
	public Map<String, Object> getItem (int position) {
		// Walks the sections while current_position holds each header's index; the pre-increment
		// steps past the header before the offset test. With A (2) and B (1), position 3 gives 3 -
		// 1 = 2, which is not below 2, so current_position becomes 3 and B returns null there as
		// its header.
		if (this.sectionData.size() > 1) {
			int current_position = 0;
			for(String section : this.sectionKeys) {
				if (position == current_position) {
					return null;
				} else if ((position - ++current_position) < this.sectionData.get(section).size()) {
					return this.sectionData.get(section).get(position - current_position);
				} else {
					current_position += this.sectionData.get(section).size();
				}
			}
		} else {
			// With a single group the position indexes its rows directly, and the loop returns on
			// its first pass.
			for(String section : this.sectionKeys) {
				return this.sectionData.get(section).get(position);
			}
		}
		return null;
	}

	protected Map<String, Object> getConfigByPosition (int position) {
		if (this.sectionData.size() > 1) {
			int current_position = 0;
			for(String section : this.sectionKeys) {
				// Each section spans its header plus its rows, hence the <= and the +1 step; in
				// the A/B example position 3 fails 3 <= 2 and then matches B on 3 <= 4.
				if (position <= current_position + this.sectionData.get(section).size()) {
					return (Map<String, Object>) AppConfig.getInstance().getObject("bookmarks." + section);
				} else {
					current_position += this.sectionData.get(section).size() + 1;
				}
			}
		} else {
			for(String section : this.sectionKeys) {
				return (Map<String, Object>) AppConfig.getInstance().getObject("bookmarks." + section);
			}
		}
		return null;
	}

	public boolean isEnabled (int position) {
    	Map<String, Object> item = getItem(position);
    	// Header rows (null) and placeholder rows (empty map) are not selectable, so the ListView
    	// does not report clicks on them.
    	if (item == null || item.keySet().size() == 0) {
    		return false;
    	}
    	return true;
	}

}
