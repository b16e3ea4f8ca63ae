/*
 * Shows the driver registration web page in a full-screen WebView with JavaScript enabled and
 * keeps every link inside it. A file input on the page opens the system chooser via
 * startActivityForResult with request code 1. The picked file, or null, is handed back to the page
 * in onActivityResult through the stored callback.
 */
package com.gardezo.taxiplex.drivers.registration;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.gardezo.taxiplex.drivers.R;

public class RegistrationWebViewActivity extends Activity {

    WebView webView;

    /**
     * Pending chooser callback set in onShowFileChooser; null before any chooser opens and again
     * after its result is delivered.
     */
    private ValueCallback<Uri[]> filePathCallback;

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if(requestCode==1) {
            if (null == this.filePathCallback) {
                return;
            }
            // -1 equals Activity.RESULT_OK; cancelling or returning no data yields null, which
            // tells the page nothing was picked.
            Uri selectedImage = null == data || resultCode != -1 ? null : data.getData();
            this.filePathCallback.onReceiveValue(selectedImage == null ? null : new Uri[] {selectedImage});
            // Cleared so a later result is not delivered to a callback already answered.
            this.filePathCallback = null;
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.registration_web);
        webView = (WebView) findViewById(R.id.webview);
        // The WebView that gets configured is this new instance, which replaces the inflated
        // layout as the content view at the end of onCreate.
        webView = new WebView(this);

        WebSettings webSettings = webView.getSettings();
        webSettings.setJavaScriptEnabled(true);

        webView.loadUrl("https://drivers-registration.example");
        webView.setWebViewClient(new WebPageClient());
        webView.setWebChromeClient(new WebChromeClient(){
            // A file input of the page opens the chooser; its answer comes back in onActivityResult.
            @Override
            public boolean onShowFileChooser(WebView view, ValueCallback<Uri[]> callback, FileChooserParams params) {
                filePathCallback = callback;
                startActivityForResult(params.createIntent(), 1);
                return true;
            }
        });
        setContentView(webView);
    }

    public class WebPageClient extends WebViewClient {

        @Override
        public void onPageFinished(WebView view, String url) {
            super.onPageFinished(view, url);
        }

        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            super.onPageStarted(view, url, favicon);
        }

        @Override
        public boolean shouldOverrideUrlLoading(WebView webview, String url) {
            webview.loadUrl(url);
            return true;
        }
    }
}
