package com.pelvatix.common;

/**
 * The device's last known position as reported at check-in; date is the fix time as text.
 */
public class LocationFix {
    public double latitude;
    public double longitude;
    public float accuracyMeters;
    public String date;
}
