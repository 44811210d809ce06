/*
 * Builds one block of text with the device's network usage followed by the usage of each
 * application in the client database, and shows it in a single text view. describe turns the four
 * byte counters of a usage record into readable lines.
 */
package com.pelvatix.mdm.activities;

import android.app.Activity;
import android.os.Bundle;
import android.text.format.Formatter;
import android.widget.TextView;

import com.pelvatix.common.JSONWebServices.Models.GroupsApplication;
import com.pelvatix.common.JSONWebServices.Models.NetworkUsage;
import com.pelvatix.mdm.MdmRuntime;
import com.pelvatix.mdm.R;

/**
 * Data usage: the device's mobile and Wi-Fi traffic since boot, and that of each managed app the
 * system lets this app read.
 */
public class NetworkUsageStatsActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_network_usage);
        setTitle("Data usage");

        // Run here so the device and database getters below return objects even when this screen
        // is the first to start; it returns at once if the runtime already exists.
        MdmRuntime.initialize(this);
        StringBuilder text = new StringBuilder("Device since boot\n");
        text.append(describe(MdmRuntime.getDevice().getDeviceNetworkUsage()));
        for (GroupsApplication application : MdmRuntime.getDatabase().getApplications()) {
            NetworkUsage usage = MdmRuntime.getDevice().getApplicationNetworkUsage(application.Identifier);
            // A null result means no usage is available for this application, which is then left
            // out of the text.
            if (usage != null) {
                text.append("\n").append(application.AppName).append("\n").append(describe(usage));
            }
        }
        ((TextView) findViewById(R.id.network_usage_text)).setText(text);
    }

    private String describe(NetworkUsage usage) {
        // formatShortFileSize turns each byte count into a short size string in the user's locale.
        return "Mobile: " + Formatter.formatShortFileSize(this, usage.MobileDataReceived) + " received, "
                + Formatter.formatShortFileSize(this, usage.MobileDataSent) + " sent\n"
                + "Wi-Fi: " + Formatter.formatShortFileSize(this, usage.WifiDataReceived) + " received, "
                + Formatter.formatShortFileSize(this, usage.WifiDataSent) + " sent\n";
    }
}
