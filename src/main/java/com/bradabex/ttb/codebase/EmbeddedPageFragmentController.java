/*
 * Shows a configured web page inside a WebView and lets Back step through the page's history
 * before leaving the screen. The URL comes from extraConfig. When "languageParameter" is
 * configured, the saved language from the "translations" preferences is appended, defaulting to
 * "1".
 */
package com.bradabex.ttb.codebase;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.bradabex.ttb.R;

public class EmbeddedPageFragmentController extends BaseScreenFragment {

    protected WebView webView;
    protected BaseScreenFragment controller;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState){
        View view = inflater.inflate(R.layout.embeddedpage_view, container, false);

        controller = this;

        setupHeader(view);

        addSettingsButton();

        String url = (String)extraConfig.get("url");
        if(extraConfig.containsKey("languageParameter")){
            // The separator depends on whether a query already exists. With parameter "lang" and
            // saved value 2, "page?x=1" becomes "page?x=1&lang=2", and "page" becomes
            // "page?lang=2".
            if(url.contains("?")){
                url += "&"+extraConfig.get("languageParameter")+"="+ getActivity().getSharedPreferences("translations", Context.MODE_PRIVATE).getString("lang","1");
            } else {
                url += "?"+extraConfig.get("languageParameter")+"="+ getActivity().getSharedPreferences("translations", Context.MODE_PRIVATE).getString("lang","1");
            }
        }

        webView = view.findViewById(R.id.webView);
        // Returning false lets every link load inside this WebView instead of being handed to
        // another app.
        WebViewClient webViewClient = new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                return false;
            }
        };
        // JavaScript must be enabled before loadUrl so the page's scripts run on the first load.
        webView.getSettings().setJavaScriptEnabled(true);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            // Pages can be inspected only in debuggable builds.
            WebView.setWebContentsDebuggingEnabled(0 != (getActivity().getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE));
        }

        webView.setWebViewClient(webViewClient);
        webView.loadUrl(url);

        return view;
    }

    @Override
    public boolean shouldOnBackPressed() {
        // When the page has history, Back moves within it and returns false instead of deferring
        // to the base class. Only at the first page does the base handling run.
        if(webView!=null && webView.canGoBack()){
            webView.goBack();
            return false;
        } else
            return super.shouldOnBackPressed();
    }
}
