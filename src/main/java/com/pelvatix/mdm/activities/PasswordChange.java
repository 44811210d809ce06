/*
 * Shows a screen whose floating button opens the system security settings and then closes this
 * screen. The layout, toolbar and button come from resources, and the click handler is the only
 * behavior.
 */
package com.pelvatix.mdm.activities;

import android.content.Intent;
import android.os.Bundle;
import android.provider.Settings;
import android.view.View;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.pelvatix.mdm.R;
import com.pelvatix.mdm.MdmRuntime;

public class PasswordChange extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_password_change);
        Toolbar toolbar = (Toolbar)findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        FloatingActionButton fab = (FloatingActionButton) findViewById(R.id.password_change_lock);
        fab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(Settings.ACTION_SECURITY_SETTINGS);
                // The intent is started from the application context in MdmRuntime rather than
                // from this activity, and Android requires FLAG_ACTIVITY_NEW_TASK when a
                // non-activity context starts an activity.
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                MdmRuntime.appContext.startActivity(intent);
                PasswordChange.this.finish();
            }
        });
    }

}
