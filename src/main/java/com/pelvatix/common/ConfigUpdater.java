package com.pelvatix.common;

import android.content.Intent;

import com.pelvatix.common.JSONWebServices.Controllers.RovaClientController;
import com.pelvatix.mdm.MdmRuntime;

/**
 * Fetches the configuration from the server and applies it, one update at a time.
 */
public class ConfigUpdater {
    private static final String logTag = "ConfigUpdater";
    private static final String ACTION_REFRESH_UI = "com.pelvatix.mdm.ACTION_REFRESH_UI";
    private static volatile boolean updating = false;

    public static boolean isUpdating() {
        return updating;
    }

    /**
     * With refreshUi, the main screen is told to redraw its tab once the configuration is applied.
     */
    public static synchronized void update(boolean refreshUi) {
        updating = true;
        try {
            RovaClientController client = new RovaClientController(PolicyRegistry.settings.RovaPortalServerList.getValue());
            if (RovaWebServiceCalls.getConfiguration(client) != null && refreshUi) {
                Intent intent = new Intent(ACTION_REFRESH_UI);
                intent.setClassName(MdmRuntime.appContext, "com.pelvatix.mdm.activities.MainActivity");
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                MdmRuntime.appContext.startActivity(intent);
            }
        } catch (Exception e) {
            PolicyRegistry.logger.log(logTag, Logger.LogLevel.Error, "update", e);
        } finally {
            updating = false;
        }
    }
}
