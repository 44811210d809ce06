package com.google.android.apps.work.dpcsupport;

import android.annotation.TargetApi;
import android.content.ComponentName;
import android.content.Context;
import android.util.Log;

/**
 * Public entry point for turning on the restrictions proxy for one admin component. Requires API
 * 21.
 */
@TargetApi(21)
public class ManagedConfigurationsProxyEnabler {
    private final Context context;
    private final ComponentName adminComponent;

    /**
     * Creates a {@code ManagedConfigurationsProxyEnabler} for the given DPC.
     * @param context The {@code Context} in which this enabler is running.
     * @param adminComponent The {@code ComponentName} of the DPC to enable the proxy for.
     */
    public ManagedConfigurationsProxyEnabler(Context context, ComponentName adminComponent) {
        // Null arguments fail at construction, before anything is saved.
        if (context == null) {
            throw new NullPointerException("Context cannot be null");
        }

        if (adminComponent == null) {
            throw new NullPointerException("Admin component cannot be null");
        }

        this.context = context;
        this.adminComponent = adminComponent;
    }

    /**
     * Enables the {@code ManagedConfigurationsProxy} for the parent DPC. Cannot be performed if
     * the proxy service is not present in the parent DPC's manifest.
     */
    public void enable() {
        ManifestChecker manifestChecker = new ManifestChecker(context, adminComponent,
                new DeviceStateHelper(context));

        // The proxy is enabled only when the admin app's manifest declares this service. Otherwise
        // the error is logged, IllegalStateException is thrown, and no component is stored.
        if (manifestChecker.hasService("com.google.android.apps.work.dpcsupport.ManagedConfigurationsProxy")) {
            ManagedConfigurationsProxyHandler.enable(context, adminComponent);
            return;
        }

        Log.e("dpcsupport", String.format("Missing service %s in manifest.",
                "com.google.android.apps.work.dpcsupport.ManagedConfigurationsProxy"));
        throw new IllegalStateException(String.format("Missing service %s in manifest.",
                "com.google.android.apps.work.dpcsupport.ManagedConfigurationsProxy"));
    }
}
