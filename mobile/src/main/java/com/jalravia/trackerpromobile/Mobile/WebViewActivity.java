package com.jalravia.trackerpromobile.Mobile;

import android.os.Bundle;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import androidx.appcompat.app.AppCompatActivity;

import com.jalravia.trackerpromobile.R;

/**
 * Shows the page named by the "url" extra, or the web portal's login link when there is none.
 */
public class WebViewActivity extends AppCompatActivity {

    WebView webView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_web_view);
        webView = findViewById(R.id.webView);
        webView.getSettings().setJavaScriptEnabled(true);
        // Keeps links and redirects inside this screen instead of handing them to a browser.
        webView.setWebViewClient(new WebViewClient());

        String url = getIntent().getStringExtra("url");
        if (url == null || url.isEmpty()) {
            url = Helpers.getWebViewURL(this);
        }
        webView.loadUrl(url);
    }
}
