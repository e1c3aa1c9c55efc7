/*
 * Stores bookmarks as JSON strings in Android SharedPreferences, with one preferences file per
 * group name and one key per bookmark id, and uses Jackson to convert between maps and JSON. A
 * single shared instance is created on the first getInstance(Context) call and keeps that first
 * context.
 */
package com.bradabex.ttb.codebase;

import android.content.Context;
import android.content.SharedPreferences;

import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class BookmarkManager {
	protected static BookmarkManager instance;
	protected Context context;
	protected BookmarkManager(Context context) {
		this.context = context;
	}

	/**
	 * Returns null until getInstance(Context) has run once.
	 */
	public static BookmarkManager getInstance () {
		return instance;

	}

	public static BookmarkManager getInstance (Context context) {
		if (instance == null) {
			instance = new BookmarkManager(context);
		}
		return instance;
	}

	public Map<String,Object> getEntry (String id, String group){
		SharedPreferences bookmarks = this.context.getSharedPreferences(group, Context.MODE_PRIVATE);
		// Returns null both for a missing id and for a stored value that fails to parse.
		if (bookmarks.contains(id)) {
		    ObjectMapper mapper = new ObjectMapper();
		    try {
				return mapper.readValue(bookmarks.getString(id, null), Map.class);
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		return null;
	}

	public boolean addEntry (String id, String group, Map<String,Object> item){
	    ObjectMapper mapper = new ObjectMapper();
	    try {
			String json = mapper.writeValueAsString(item);

			SharedPreferences bookmarks = this.context.getSharedPreferences(group, Context.MODE_PRIVATE);
			SharedPreferences.Editor editor = bookmarks.edit();
			// Writing the same id again replaces the earlier entry; commit writes synchronously
			// before true is returned.
			editor.putString(id, json);
			editor.commit();
			return true;

		} catch (IOException e) {
			e.printStackTrace();
		}

	    // Reached only if the map cannot be serialized, in which case nothing is stored.
	    return false;
	}

	public boolean removeEntry (String id, String group){
		SharedPreferences bookmarks = this.context.getSharedPreferences(group, Context.MODE_PRIVATE);
		// Returns false when the id is not stored, without editing the file.
		if (bookmarks.contains(id)) {
			SharedPreferences.Editor editor = bookmarks.edit();
			editor.remove(id);
			editor.commit();
			return true;
		}

		return false;
	}

	public List<Map<String,Object>> getByGroup (String group){
		SharedPreferences bookmarks = this.context.getSharedPreferences(group, Context.MODE_PRIVATE);
		ArrayList<Map<String, Object>> entries = new ArrayList<Map<String, Object>>();
		if (bookmarks != null) {
			Map<String,?> ids = bookmarks.getAll();
			for (String id : ids.keySet()) {
			    ObjectMapper mapper = new ObjectMapper();
			    try {
			    	// An entry that fails to parse is skipped, so the result can hold fewer maps
			    	// than the group has keys; no sorting is applied.
			    	entries.add(mapper.readValue(bookmarks.getString(id, null), Map.class));
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
		return entries;
	}
}
