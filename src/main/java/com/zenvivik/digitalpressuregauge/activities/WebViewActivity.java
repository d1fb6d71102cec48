/*
 * Shows a fixed web page inside the base frame with the title bar hidden, with JavaScript on and
 * file access off. The page client shows DialogUtil's progress dialog when a page starts loading
 * and dismisses it when the page finishes. The WebView is destroyed in onDestroy.
 */
package com.zenvivik.digitalpressuregauge.activities;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.zenvivik.digitalpressuregauge.R;
import com.zenvivik.digitalpressuregauge.util.DialogUtil;

/**
 * 以WebView显示网站，加载期间显示进度框
 */

public class WebViewActivity extends BaseActivity {


    private WebView webView;
    /**
     * Set to this in onCreate before setupWebView, because the page-start callback passes it to
     * DialogUtil.showProgress.
     */
    private WebViewActivity activity;

    private void setupWebView() {
        WebSettings webSettings = webView.getSettings();
        webSettings.setJavaScriptEnabled(true);
        webSettings.setJavaScriptCanOpenWindowsAutomatically(true);
        webSettings.setAllowFileAccess(false);
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);
                DialogUtil.dismissProgress();
                logMessage("onPageFinished....");
            }

            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                super.onPageStarted(view, url, favicon);
                DialogUtil.showProgress(activity);
                logMessage("onPageStarted...");
            }
        });
        webView.loadUrl("http://www.vendor.example");
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();

    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        inflateContent(R.layout.activity_webview);
        hideTitleBar();
        activity = this;
        webView = findViewById(R.id.webview);
        setupWebView();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Frees the WebView when the screen goes away; the null check covers an onCreate that
        // never reached findViewById.
        if (webView != null) {
            webView.destroy();
        }
    }
}
