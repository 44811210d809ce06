package com.pelvatix.mdm;

import android.widget.Toast;

import com.pelvatix.common.Logger.LogLevel;

/**
 * Debug and test builds: a prompt telling the user so, and a trace of the features used.
 */
public class DebugHelper {
    private static final String logTag = "DebugHelper";
    private static boolean debugMode = false;

    public enum Feature {
        REQUEST_DEVICE_ADMINISTRATION
    }

    /**
     * Turns on the trace of features used.
     */
    public static void enableDebugMode() {
        debugMode = true;
        MdmRuntime.getLogger().log(logTag, LogLevel.Info, "Debug mode enabled");
    }

    public static void trace(Feature feature) {
        if (debugMode) {
            MdmRuntime.getLogger().log(logTag, LogLevel.Debug, "Feature used: " + feature.name());
        }
    }

    public static void showDebugPrompt() {
        Toast.makeText(MdmRuntime.appContext, "This is a test build of " + MdmRuntime.appContext.getString(R.string.app_name)
                + ", not for production use.", Toast.LENGTH_LONG).show();
    }
}
