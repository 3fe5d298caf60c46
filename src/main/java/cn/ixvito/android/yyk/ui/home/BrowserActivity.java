/*
 * Shows one web page in a WebView, titled with the "title" extra; links open inside it and Back
 * goes back through the page history before closing the screen.
 */
package cn.ixvito.android.yyk.ui.home;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import androidx.annotation.Nullable;

import cn.ixvito.android.yyk.R;
import cn.ixvito.android.yyk.ui.BaseActivity;

public class BrowserActivity extends BaseActivity {
    private WebView webView;

    /**
     * Both extras are read once in onCreate: title becomes the screen title, and url is the page
     * loaded.
     */
    public static void start(Context context, String title, String url) {
        context.startActivity(new Intent(context, BrowserActivity.class)
                .putExtra("title", title).putExtra("url", url));
    }

    @Override
    public boolean hasBackButton() {
        return true;
    }

    @Override
    public boolean isLoginRequired() {
        return true;
    }

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_browser);
        setTitle(getIntent().getStringExtra("title"));
        webView = findViewById(R.id.webView);
        // JavaScript and DOM storage are off by default in a WebView, and pages that rely on
        // scripts or localStorage need both.
        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setDomStorageEnabled(true);
        // Without any WebViewClient, clicked links would be handed to another app. Setting the
        // plain client is enough to keep them in this view.
        webView.setWebViewClient(new WebViewClient());
        webView.loadUrl(getIntent().getStringExtra("url"));
    }

    @Override
    public void onBackPressed() {
        if (webView.canGoBack()) {
            webView.goBack();
        } else {
            super.onBackPressed();
        }
    }

    @Override
    protected void onDestroy() {
        // Releases the WebView's page and native resources when the screen goes away. webView must
        // not be used after this call.
        webView.destroy();
        super.onDestroy();
    }
}
