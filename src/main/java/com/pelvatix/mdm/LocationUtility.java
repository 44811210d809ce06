package com.pelvatix.mdm;

import android.content.Context;
import android.location.LocationManager;

import java.util.List;

public class LocationUtility {
    /**
     * The location sources the user has turned on (GPS, network); the passive source is always on
     * and is not one of them.
     */
    public static List<String> getSelectedLocations() {
        LocationManager manager = (LocationManager) MdmRuntime.appContext.getSystemService(Context.LOCATION_SERVICE);
        List<String> providers = manager.getProviders(true);
        providers.remove(LocationManager.PASSIVE_PROVIDER);
        return providers;
    }
}
