/*
 * Downloads one URL to a file on a background thread and reports progress and completion to an
 * optional button and listener. Execute takes three strings: the URL, the target folder and the
 * file name, which are joined with no separator. doInBackground checks the arguments, streams the
 * body in 1024-byte chunks and returns the written path, an empty string on an exception, or an
 * error message if the check fails. onPostExecute removes the URL from DownloadManager's queue,
 * resets the button, calls the listener, and keeps the screen on only while DownloadManager still
 * reports active downloads.
 */
package com.bradabex.ttb.codebase.util;

import android.os.AsyncTask;
import android.util.Log;
import android.view.Window;
import android.view.WindowManager;

import com.bradabex.ttb.codebase.ActionButtonView;
import com.bradabex.ttb.codebase.AppConfig;
import com.bradabex.ttb.codebase.DownloadManager;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLConnection;
import java.util.Map;

public class AsyncFileDownloader extends AsyncTask<String, Integer, String>
{
		protected ActionButtonView actionButton;
		protected String downloadUrl;
		/**
		 * Must be non-null by the time onPostExecute runs, which sets or clears
		 * FLAG_KEEP_SCREEN_ON on it without a null check.
		 */
		protected Window window;
		protected DownloadListener listener;
		
		/**
		 * indica se è in corso un download o meno
		 */
		protected boolean ready = true;

		public AsyncFileDownloader(ActionButtonView actionButton, DownloadListener listener, Window window)
		{
			this.actionButton = actionButton;
			this.listener = listener;
			this.window = window;
		}

		@Override
		protected String doInBackground(String... params)
		{
			// Stays false from here until onPostExecute sets it back; isReady reports it.
			this.ready = false;

			try
			{
				if(!this.verifyData(params))
				{
					Log.d("AsyncFileDownloader", "data error");
					return "data error check logs";
				}
				this.downloadUrl = params[0];
				// Only spaces are escaped; every other character goes into URL as given.
				String urlString = params[0].replaceAll(" ", "%20");
				URL url = new URL(urlString);
				String targetFolder = params[1];
				File folders = new File(targetFolder);
				folders.mkdirs();

				String fileName = params[2];
				
				// This connection only supplies the content length; url.openStream() below opens a
				// second connection for the bytes.
				URLConnection connection = url.openConnection();
				connection.connect();
				// this will be useful to display download percentage
				// might be -1: server did not report the length
				int fileLength = connection.getContentLength();
				// download the file
				InputStream input = new BufferedInputStream(url.openStream());
				// The folder string and file name are joined as is: folder "dir/" and name "a.pdf"
				// give "dir/a.pdf", while "dir" would give "dira.pdf".
				OutputStream output = new FileOutputStream(targetFolder+fileName);
				
				byte data[] = new byte[1024];
				long total = 0;
				int count;
				while((count = input.read(data)) != -1)
				{
					total += count;
					// publishing the progress.... (only when the length is known)
					if(fileLength > 0)
					{
						// Example: 512,000 of 1,024,000 bytes gives 50. total is a long, so total
						// * 100 does not overflow for files past about 21 MB.
						publishProgress((int) (total * 100 / fileLength));
					}
					output.write(data, 0, count);
				}
				
				output.flush();
				output.close();
				input.close();

			}
			catch(Exception e) 
			{
				// A failed download returns an empty path, which the listeners skip.
				Log.e("download", "error downloading file: " + e);
				return "";
			}
			// Same join as the output file, so the listener receives the path that was actually
			// written.
			return params[1]+params[2];
		}

		@Override
		protected void onPreExecute()
		{
			super.onPreExecute();
			if(this.actionButton != null)
			{
				this.actionButton.setProgress(0);	
			}
		}

		@Override
		protected void onProgressUpdate(Integer... progress)
		{
			super.onProgressUpdate(progress);
			if(this.actionButton != null)
			{
				this.actionButton.setProgress(progress[0]);	
			}
		}

		@Override
		protected void onPostExecute(String path)
		{
			this.ready = true;
			// downloadUrl is set only after verifyData passes, so when the check failed nothing is
			// removed from the queue.
			if(this.downloadUrl != null)
			{
				DownloadManager.getInstance().removeFromQueue(this.downloadUrl);	
			}
			
			if(this.actionButton != null)
			{
				this.actionButton.resetProgress();
			}
			
			if(this.listener != null)
			{
				this.listener.onComplete(path);
			}
			
			// Checked after this URL left the queue, so the finished download no longer counts as
			// active.
			if(DownloadManager.getInstance().hasActiveDownloads())
			{
				this.window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
			}
			else
			{
				this.window.clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);	
			}
		}

		private boolean verifyData(String... params)
		{
			Log.d("AsyncFileDownloader", "download params, lenght="+params.length);
			for(String param : params)
			{
				Log.d("AsyncFileDownloader", param);
			}
			// More than three arguments fail here. With none or one, params[0] or params[1] throws
			// and the catch returns false. With exactly two the check passes, but reading
			// params[2] in doInBackground throws and yields an empty path.
			if(params.length > 3)
			{
				return false;
			}
			try
			{
				// The folder must already exist as a directory, and the URL must pass
				// NetworkHelper.isWebAddress.
				if(!NetworkHelper.isWebAddress(params[0]) || !(new File(params[1])).isDirectory())
				{
					return false;
				}
			}
			catch(Exception e)
			{
				return false;
			}
			return true;
		}

		public boolean isReady()
		{
			return this.ready;
		}

		public void setActionButton(ActionButtonView actionButton)
		{
			this.actionButton = actionButton;
		}
		
		public void setListener(DownloadListener listener)
		{
			this.listener = listener;
		}
		
		/**
		 * Default listener with an empty onComplete; DownloadButtonListener overrides it.
		 */
		public static class DownloadListener
		{
			public void onComplete(String path)
			{
				
			}
		}
		
		/**
		 * On completion, records the download under DownloadManager.DOWNLOADS when both url and
		 * data are set, then relabels the button. A failed download (empty path) does neither.
		 */
		public static class DownloadButtonListener extends DownloadListener
		{
			protected ActionButtonView button;
			protected String url;
			protected Map <String, Object> data;
			
			public DownloadButtonListener(ActionButtonView button, String url, Map <String, Object> data)
			{
				this.button = button;
				this.url = url;
				this.data = data;
			}
			
			@Override
			public void onComplete(String path)
			{
				if(this.url != null && this.data != null && !path.isEmpty())
				{
					DownloadManager.getInstance().addEntry(this.url, DownloadManager.DOWNLOADS, this.data);	
				}
				
				if(this.button != null)
				{
					this.button.resetProgress();
					if(!path.isEmpty())
					{
						this.button.setLabel(AppConfig.getInstance().getTranslatedText("Remove Download"));
					}
				}
			}
		}
		
	}
