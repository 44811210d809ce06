/*
 * Shows the enrollment and configuration settings as one text and offers a button that updates the
 * configuration. The update runs on a new thread, and its failures are only logged.
 * refreshSettingsView reads the settings and the last update time from the database on each call,
 * and enables the button only while no update is running.
 */
package com.pelvatix.mdm.activities;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.pelvatix.common.ConfigConstants.ConfigKey;
import com.pelvatix.common.ConfigUpdater;
import com.pelvatix.common.Logger.LogLevel;
import com.pelvatix.common.Settings;
import com.pelvatix.mdm.MdmRuntime;
import com.pelvatix.mdm.R;

import java.text.DateFormat;
import java.util.Date;

/**
 * The Settings tab: the client's enrollment and configuration settings, and the action that
 * updates the configuration from the server.
 */
public class SettingsFragment extends Fragment {
    private static final String LOG_SOURCE = "SettingsFragment";
    private View rootView;

    public SettingsFragment() {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_settings, container, false);
        rootView.findViewById(R.id.update_configuration).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A new thread per click keeps the update off the main thread; nothing here
                // refreshes the view when it ends.
                new Thread() {
                    @Override
                    public void run() {
                        try {
                            ConfigUpdater.update(true);
                        } catch (Exception ex) {
                            MdmRuntime.getLogger().log(LOG_SOURCE, LogLevel.Error, "Update Configuration failed: ", ex);
                        }
                    }
                }.start();
            }
        });
        refreshSettingsView();
        return rootView;
    }

    public void refreshSettingsView() {
        Settings settings = MdmRuntime.getSettings();
        // The stored value is read as milliseconds; 0 means no update has happened and is shown as
        // never. A missing or non-numeric value makes parseLong throw NumberFormatException.
        long updated = Long.parseLong(MdmRuntime.getDatabase().getSetting(ConfigKey.SET_ConfigurationLastUpdatedMillis));
        String text = "Company: " + settings.CompanyName.getValue()
                + "\nUser: " + settings.RovaPortalUserID.getValue()
                + "\nServer: " + settings.RovaPortalServerList.getValue()
                + "\nDevice ID: " + settings.ApplicationInstallUUID.getValue()
                + "\nCheck-in interval: " + settings.UpdateConfigurationIntervalInHours.getValue() + " hours"
                + "\nConfiguration updated: " + (updated == 0 ? "never" : DateFormat.getDateTimeInstance().format(new Date(updated)));
        ((TextView) rootView.findViewById(R.id.settings_text)).setText(text);
        ((Button) rootView.findViewById(R.id.update_configuration)).setEnabled(!ConfigUpdater.isUpdating());
    }
}
