package com.pelvatix.mdm;

import android.content.Intent;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

/**
 * The location-access step of compliance: the user is sent to the location settings once at a
 * time, with request code 1, and told once why.
 */
public class ComplianceTracker {
    private boolean locationRequestPending = false;
    private boolean locationNoticeShown = false;

    public void requestLocationAccess(Fragment fragment) {
        if (locationRequestPending) {
            return;
        }
        locationRequestPending = true;
        fragment.startActivityForResult(new Intent(android.provider.Settings.ACTION_LOCATION_SOURCE_SETTINGS), 1);
    }

    public void onLocationRequestFinished() {
        locationRequestPending = false;
    }

    public void showLocationAccessNotice(Fragment fragment) {
        if (locationRequestPending || locationNoticeShown) {
            return;
        }
        locationNoticeShown = true;
        Toast.makeText(fragment.requireContext(), "Your company requires location access. Tap the item to turn it on.",
                Toast.LENGTH_LONG).show();
    }
}
