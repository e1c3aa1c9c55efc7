/*
 * Holds one queued download: its source URL, the entry data shown and later stored for it, the
 * downloader running it and a button view. The downloads adapter reads these through the getters
 * to draw a progress row and, on completion, to record the entry under its URL.
 */
package com.bradabex.ttb.codebase;

import com.bradabex.ttb.codebase.util.AsyncFileDownloader;

import java.util.Map;

public class DownloadOperation {

    protected String url;
    protected Map<String, Object> data;
    protected AsyncFileDownloader downloader;
    protected ActionButtonView button;

    public DownloadOperation(String url, Map<String, Object> data, AsyncFileDownloader downloader, ActionButtonView button) {
        this.url = url;
        this.data = data;
        this.downloader = downloader;
        this.button = button;
    }

    public Map<String, Object> getData() {
        return data;
    }

    public String getUrl() {
        return url;
    }

    public AsyncFileDownloader getDownloader() {
        return downloader;
    }

    public ActionButtonView getButton() {
        return button;
    }
}
