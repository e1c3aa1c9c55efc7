/*
 * Tracks downloaded files. Each download is recorded as an entry in the "downloads" preferences
 * group inherited from BookmarkManager, and its file lives under the app's download directory with
 * a name made by prepFilename. An in-memory queue of DownloadOperation objects is also kept,
 * matched to identifiers by a case-insensitive comparison with their URL.
 */
package com.bradabex.ttb.codebase;

import android.content.Context;
import android.os.Environment;

import com.bradabex.ttb.R;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class DownloadManager extends BookmarkManager {

	/**
	 * Hides BookmarkManager.instance, so each of the two classes keeps its own singleton.
	 */
	protected static DownloadManager instance;
	protected List<DownloadOperation> queue = new ArrayList<DownloadOperation>();
	public static String DOWNLOADS = "downloads";
	
	
	public static DownloadManager getInstance () {
		return instance;

	}
	
	protected DownloadManager(Context context) {
		super(context);
	}
	
	public static DownloadManager getInstance (Context context) {
		if (instance == null) {
			instance = new DownloadManager(context);
		}
		return instance;
	}
	
	public String getDownloadPath(){
			try{
				// getExternalFilesDir can return null when external storage is unavailable; the
				// exception that follows sends control to a fallback folder named after the app
				// under the shared external storage directory.
				File downloadDir = this.context.getExternalFilesDir(null);
				return downloadDir.getPath() + File.separator;
			}catch(Exception e){
				e.printStackTrace();
				return Environment.getExternalStorageDirectory().getAbsolutePath() + "/" + this.context.getResources().getString(R.string.app_name) + "/"; 
			}
	}
	
	public static String prepFilename (String raw_name) {
		// Slashes become dashes, spaces are removed and everything from the first "?" on is
		// dropped, so "host/a b.pdf?v=2" becomes "host-ab.pdf".
		return raw_name.replace("/", "-").replace(" ", "").replaceAll("\\?.*", "");
	}
	
	public String getFullPath (String identifier) {
		String filename = prepFilename(identifier);
		return getDownloadPath() + filename;
	}
	
	public boolean downloadExists (String identifier) {
		File target = new File(getFullPath(identifier));
		
		// Both the stored record and the file must exist; either one alone counts as not
		// downloaded.
		return getEntry(identifier, DOWNLOADS) != null && target.exists();
	}
	
	public boolean removeDownload (String identifier) {
		File target = new File(getFullPath(identifier));
		if (target.exists()) {
			target.delete();
		}
		
		// The result reports only whether a record was removed, not whether a file was deleted.
		return removeEntry (identifier, DOWNLOADS);
	}
	
	public List<DownloadOperation> getQueue () {
		return this.queue;
	}
	
	public void addToQueue (DownloadOperation operation) {
		this.queue.add(operation);
	}

	public void removeFromQueue (String identifier) {
		DownloadOperation target = null;
		for (DownloadOperation download : this.queue) {
			// The scan keeps going after a match, so when several operations match, the last one
			// in the queue is removed.
			if (identifier.equalsIgnoreCase(download.getUrl())) {
				target = download;
			}
		}
		if (target != null) {
			this.queue.remove(target);
		}
	}

	public DownloadOperation getFromQueue (String identifier) {
		for (DownloadOperation download : this.queue) {
			// Returns the first matching operation in queue order.
			if (identifier.equalsIgnoreCase(download.getUrl())) {
				return download;
			}
		}
		return null;
	}

	public boolean isDownloading (String identifier) {
		for (DownloadOperation download : this.queue) {
			if (identifier.equalsIgnoreCase(download.getUrl())) {
				return true;
			}
		}
		return false;
	}
	
	public boolean hasActiveDownloads(){
		return this.queue.size() > 0;
	}
}
