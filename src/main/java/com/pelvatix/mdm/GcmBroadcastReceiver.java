/*
 * Receives Firebase Cloud Messaging token refreshes and stores the new token. Once the runtime is
 * initialized, the token replaces the stored registration ID only when that ID exists and differs
 * ignoring case; the change is then logged, and background tasks run if settings report
 * initialization is complete. Before the runtime is up, the token goes to private shared
 * preferences under the same key name. Errors are logged only when a runtime logger is available.
 */
package com.pelvatix.mdm;

import android.content.Context;
import android.content.SharedPreferences;
import com.google.firebase.messaging.FirebaseMessagingService;
import com.pelvatix.common.Logger;
import com.pelvatix.common.BackgroundTasks;

public class GcmBroadcastReceiver extends FirebaseMessagingService {

    String tag = "GcmBroadcastReceiver";

    @Override
    public void onNewToken(String token) {

        try {
            // Store the new token; before the runtime is up, keep it in the shared preferences
            if (MdmRuntime.isInitialized()) {
                // A null stored ID skips the update entirely, so on this path a first token is not
                // saved; only a changed token replaces an existing one.
                if (MdmRuntime.getSettings().GCMRegistrationID.getValue() != null &&
                        MdmRuntime.getSettings().GCMRegistrationID.getValue().compareToIgnoreCase(token) != 0) {
                    MdmRuntime.getSettings().GCMRegistrationID.setValue(token);
                    MdmRuntime.getLogger().log(tag, Logger.LogLevel.Verbose, "Google token refreshed");

                    if (MdmRuntime.getSettings() != null && MdmRuntime.getSettings().HasInitialized.getValue()) {
                        BackgroundTasks.run(true);
                    }
                }
            } else {
                final SharedPreferences tempPrefs = getSharedPreferences("com.pelvatix.mdm", Context.MODE_PRIVATE);
                tempPrefs.edit().putString("GCMRegistrationID", token).apply();
            }
        } catch (Exception e) {
            if (MdmRuntime.isInitialized()) MdmRuntime.getLogger().log(tag, Logger.LogLevel.Error, "onNewToken", e);
        }
    }
}
