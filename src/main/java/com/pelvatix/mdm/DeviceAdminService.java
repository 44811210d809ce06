/*
 * A device admin service that, when the system creates it, starts the app's ApplicationService if
 * the app is not device owner. Any exception from the owner check or the service start is caught
 * and discarded, so onCreate still completes normally.
 */
package com.pelvatix.mdm;

import android.content.ComponentName;
import android.content.Context;
import com.pelvatix.common.AndroidWorkPolicy;

public class DeviceAdminService extends android.app.admin.DeviceAdminService {

    @Override
    public void onCreate() {
        super.onCreate();
        try {
            Context context = getApplicationContext();
            // Names the ApplicationService class within this app's own package, and is passed to
            // startServiceIntent.
            ComponentName name = new ComponentName(context.getPackageName(), ApplicationService.class.getName());
            // Only a non-device-owner install needs the application service started from here
            if (!AndroidWorkPolicy.isDeviceOwner(context)) {
                ApplicationServiceManager.startServiceIntent(context, null, null, name);
            }
        } catch (Exception e) {
            // ignored
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }
}
