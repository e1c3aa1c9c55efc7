/*
 * Resolves at most one HTTP redirect for an address off the main thread, then passes the result to
 * a RedirectInterface on the main thread. doInBackground stores the result in redirect, and
 * onPostExecute hands it on. Addresses that are not web addresses are passed through unchanged.
 */
package com.bradabex.ttb.codebase;

import android.os.AsyncTask;
import android.util.Log;

import com.bradabex.ttb.codebase.util.NetworkHelper;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;

public class RetrieveRedirectURL extends AsyncTask<Void, Void, Void> {
    private String path = "";
    private RedirectInterface redirectInterface;
    /**
     * Stays empty if the request throws an IOException, so in that case the callback receives "".
     */
    private String redirect = "";

    public RetrieveRedirectURL(String path, RedirectInterface redirectInterface) {
        this.path = path;
        this.redirectInterface = redirectInterface;
    }

    @Override
    protected Void doInBackground(Void... voids) {

        if (!NetworkHelper.isWebAddress(path)) {
            this.redirect = this.path;
        }
        else {
            try {
                URL url = new URL(this.path);
                HttpURLConnection httpURLConnection = (HttpURLConnection) url.openConnection();
                // With redirects off, the Location header read next belongs to the first response
                // and is not followed further.
                httpURLConnection.setInstanceFollowRedirects(false);
                // Reading a header makes the connection send the request.
                String currentPath = httpURLConnection.getHeaderField("Location");
                httpURLConnection.disconnect();
                if (currentPath == null) {
                    // No redirect: the address itself is played.
                    this.redirect = this.path;
                } else if (NetworkHelper.isWebAddress(currentPath)) {
                    this.redirect = currentPath;
                } else {
                    // A Location that is not a full web address, such as "/media/a.mp3", is
                    // appended to a fixed scheme and host.
                    this.redirect = "https://content.example" + currentPath;
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        return null;
    }

    @Override
    protected void onPostExecute(Void aVoid) {
        super.onPostExecute(aVoid);
        this.triggerInterface(redirect);
    }

    /**
     * Logs the path and skips the callback when none was given.
     */
    private void triggerInterface(String path) {
        Log.d(getClass().getName(), "path=" + path);
        if (this.redirectInterface != null) {
            this.redirectInterface.onDone(path);
        }
    }

    public interface RedirectInterface {
        void onDone(String path);
    }
}
