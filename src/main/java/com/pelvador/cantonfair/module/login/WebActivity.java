/*
 * Opened through startActivity with a url and a title as extras. initView reads both back, puts
 * the title in the bar, wires the back icon to finish, and loads the url.
 */
package com.pelvador.cantonfair.module.login;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;

import com.pelvador.cantonfair.R;
import com.pelvador.cantonfair.base.BaseActivity;

/**
 * Shows a web page (the policy pages) under a title.
 */
public class WebActivity extends BaseActivity {

    public static void startActivity(Context context, String url, String title) {
        Intent intent = new Intent(context, WebActivity.class);
        intent.putExtra("url", url);
        intent.putExtra("title", title);
        context.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Content is set before super.onCreate because BaseActivity.onCreate runs initView, which
        // looks the views up. In the other order those lookups would return null.
        setContentView(R.layout.activity_web);
        super.onCreate(savedInstanceState);
    }

    @Override
    protected void initView() {
        ((TextView) findViewById(R.id.tv_title)).setText(getIntent().getStringExtra("title"));
        findViewById(R.id.iv_back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        WebView webView = findViewById(R.id.web_view);
        // With its own client set, links open inside this WebView instead of being handed to an
        // outside browser.
        webView.setWebViewClient(new WebViewClient());
        webView.loadUrl(getIntent().getStringExtra("url"));
    }
}
