/*
 * Shows the web page named by the launching intent's "url" extra in the layout's WebView; when
 * that extra is null or empty, the layout appears with nothing loaded.
 */
package com.pelvatix.mdm.activities;

import android.os.Bundle;
import android.text.TextUtils;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import androidx.appcompat.app.AppCompatActivity;

import com.pelvatix.common.Logger.LogLevel;
import com.pelvatix.mdm.MdmRuntime;
import com.pelvatix.mdm.R;

public class TermsConditionsActivity extends AppCompatActivity {
    /**
     * Tag passed to the runtime logger so entries from this activity can be told apart.
     */
    private static String TAG = TermsConditionsActivity.class.getSimpleName();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        try
        {
            super.onCreate(savedInstanceState);
            setContentView(R.layout.terms_and_conditions);

            String page = getIntent().getStringExtra("url");
            if (!TextUtils.isEmpty(page))
            {
                WebView myWebView = (WebView) findViewById(R.id.WebView1);
                myWebView.loadUrl(page);
                // A plain WebViewClient keeps links followed from the page inside this WebView
                // instead of handing them to another app.
                myWebView.setWebViewClient(new WebViewClient());
            }
        }
        catch(Exception ex)
        {
            // Any failure during setup, such as a missing WebView in the layout, is logged here
            // instead of propagating out of onCreate.
            MdmRuntime.getLogger().log(TAG, LogLevel.Error, "onCreate", ex);
        }

    }

}
