/*
 * Shows the user agreement from the app's bundled assets in a WebView.
 */
package cn.pelvalor.bracelet.activity;

import android.app.Activity;
import android.os.Bundle;
import android.webkit.WebView;

import cn.pelvalor.bracelet.R;

/**
 * The user agreement, shipped as the asset agreement.html.
 */
public class WebViewActivity extends Activity {
    public static final String AGREEMENT_URL = "file:///android_asset/agreement.html";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_web_view);
        ((WebView) findViewById(R.id.web_view)).loadUrl(AGREEMENT_URL);
    }
}
