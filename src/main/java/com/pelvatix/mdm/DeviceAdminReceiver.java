package com.pelvatix.mdm;

import android.content.ComponentName;
import android.content.Context;

/**
 * The app's device administrator: the component every device-policy call names.
 */
public class DeviceAdminReceiver extends android.app.admin.DeviceAdminReceiver {
    public static ComponentName getComponentName(Context context) {
        return new ComponentName(context.getApplicationContext(), DeviceAdminReceiver.class);
    }
}
