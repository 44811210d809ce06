/*
 * Base screen that initializes the shared logger and inflates the connect layout with a custom
 * title bar. It sets the header font and shows the app name in upper case, then switches the
 * window to 32-bit colour with dithering. Any failure during setup is logged rather than thrown,
 * so the screen may show up only partly configured.
 */
package com.pelvatix.mdm.activities;

import android.app.Activity;
import android.graphics.PixelFormat;
import android.graphics.Typeface;
import android.os.Bundle;
import android.view.Window;
import android.widget.TextView;

import com.pelvatix.common.Logger;
import com.pelvatix.mdm.MdmRuntime;
import com.pelvatix.mdm.R;

public class BaseActivity extends Activity {
    private static String TAG = "BaseActivity";

    @Override
    public void onCreate(Bundle savedInstanceState) {
        try {
            super.onCreate(savedInstanceState);
            MdmRuntime.getLogger().initialize();
            // requestWindowFeature has to run before setContentView, or the platform throws;
            // setFeatureInt then applies the title layout once the content is set.
            requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);
            setContentView(R.layout.connect);

            getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE, R.layout.custom_title_bar);

            // set typeface for header
            Typeface face = Typeface.createFromAsset(getAssets(), "fonts/VerizonApex-Medium.otf");
            TextView tv = (TextView) findViewById(R.id.TextViewHeader);
            tv.setTypeface(face);
            tv.setText(getResources().getString(R.string.app_name).toUpperCase());

            Window window = getWindow();
            // The RGBA_8888 format together with dithering on the decor background reduces banding
            // in gradients.
            window.setFormat(PixelFormat.RGBA_8888);
            window.getDecorView().getBackground().setDither(true);
        } catch (Exception e) {
            MdmRuntime.getLogger().log(TAG, Logger.LogLevel.Error, "onCreate", e);
        }
    }
}
