package com.lantano.trends.presentation;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.ActivityOptionsCompat;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.lantano.trends.R;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

/**
 * Shows a web search for a trend, under a toolbar titled with the trend in its cell's colour.
 */
public class WebViewActivity extends AppCompatActivity
{
    private static final String EXTRA_TITLE = "title";
    private static final String EXTRA_COLOR = "color";
    private static final String URL_SEARCH = "https://www.google.com/search?q=";

    /**
     * @param view  the tapped cell, shared with the new activity where the platform has scene
     *              transitions
     * @param color a colour resource id
     */
    public static void launch(@NonNull Activity activity, @NonNull View view, @NonNull String title,
                              int color)
    {
        Intent intent = new Intent(activity, WebViewActivity.class);
        intent.putExtra(EXTRA_TITLE, title);
        intent.putExtra(EXTRA_COLOR, color);
        ActivityOptionsCompat options =
                ActivityOptionsCompat.makeSceneTransitionAnimation(activity, view, EXTRA_TITLE);
        ActivityCompat.startActivity(activity, intent, options.toBundle());
    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_web_view);

        String title = getIntent().getStringExtra(EXTRA_TITLE);
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        setTitle(title);
        toolbar.setBackgroundColor(
                ContextCompat.getColor(this, getIntent().getIntExtra(EXTRA_COLOR, R.color.red_trend)));

        WebView webView = (WebView) findViewById(R.id.webView);
        // Links open inside this WebView, not in a browser.
        webView.setWebViewClient(new WebViewClient());
        try
        {
            webView.loadUrl(URL_SEARCH + URLEncoder.encode(title, "UTF-8"));
        } catch(UnsupportedEncodingException e)
        {
            throw new IllegalStateException(e);
        }
    }
}
