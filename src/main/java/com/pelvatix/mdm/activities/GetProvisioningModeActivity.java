/*
 * Answers the system's request for a provisioning mode. Tapping the device-owner or profile-owner
 * option returns RESULT_OK with EXTRA_PROVISIONING_MODE set to that mode, and Back returns
 * RESULT_CANCELED. setupOptions first hides both options and the divider, then shows each option
 * found in the fixed mode list, adding the divider only when both are shown.
 */
package com.pelvatix.mdm.activities;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.admin.DevicePolicyManager;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import com.pelvatix.mdm.R;

import java.util.ArrayList;

@SuppressLint("NewApi")
public class GetProvisioningModeActivity extends Activity {

    /**
     * Fixed list of offered modes; it holds both modes, so both options and the divider are shown.
     */
    private ArrayList<Integer> getAvailableModes() {
        ArrayList<Integer> list = new ArrayList<Integer>();
        list.add(DevicePolicyManager.PROVISIONING_MODE_MANAGED_PROFILE);
        list.add(DevicePolicyManager.PROVISIONING_MODE_FULLY_MANAGED_DEVICE);
        return list;
    }

    private void returnResult(Intent intent) {
        setResult(Activity.RESULT_OK, intent);
        this.finish();
    }

    private void hideOptions(ViewGroup dpcLogin) {
        View profileOwnerOption = dpcLogin.findViewById(R.id.po_option);
        profileOwnerOption.setVisibility(View.GONE);
        View deviceOwnerOption = dpcLogin.findViewById(R.id.do_option);
        deviceOwnerOption.setVisibility(View.GONE);
    }

    private boolean supportsDeviceOwner(ArrayList<Integer> list) {
        return list.contains(DevicePolicyManager.PROVISIONING_MODE_FULLY_MANAGED_DEVICE);
    }

    /**
     * The result intent is built once when the listener is created, and every tap returns that
     * same intent.
     */
    private View.OnClickListener selectDeviceOwner() {
        Intent intent = new Intent();
        intent.putExtra(DevicePolicyManager.EXTRA_PROVISIONING_MODE,
                DevicePolicyManager.PROVISIONING_MODE_FULLY_MANAGED_DEVICE);
        return v -> returnResult(intent);
    }

    private void hideDivider(ViewGroup dpcLogin) {
        View divider = dpcLogin.findViewById(R.id.divider);
        divider.setVisibility(View.GONE);
    }

    private boolean supportsProfileOwner(ArrayList<Integer> list) {
        return list.contains(DevicePolicyManager.PROVISIONING_MODE_MANAGED_PROFILE);
    }

    private View.OnClickListener selectProfileOwner() {
        Intent intent = new Intent();
        intent.putExtra(DevicePolicyManager.EXTRA_PROVISIONING_MODE,DevicePolicyManager.PROVISIONING_MODE_MANAGED_PROFILE);
        return v -> returnResult(intent);
    }

    private void showDivider(ViewGroup dpcLogin) {
        View divider = dpcLogin.findViewById(R.id.divider);
        divider.setVisibility(View.VISIBLE);
    }

    private void showDeviceOwnerOption(ViewGroup dpcLogin) {
        View deviceOwnerOption = dpcLogin.findViewById(R.id.do_option);
        deviceOwnerOption.setVisibility(View.VISIBLE);
        View selectionButton = dpcLogin.findViewById(R.id.do_selection_button);
        selectionButton.setOnClickListener(selectDeviceOwner());
    }

    private void showProfileOwnerOption(ViewGroup dpcLogin) {
        View profileOwnerOption = dpcLogin.findViewById(R.id.po_option);
        profileOwnerOption.setVisibility(View.VISIBLE);
        View selectionButton = dpcLogin.findViewById(R.id.po_selection_button);
        selectionButton.setOnClickListener(selectProfileOwner());
    }

    /**
     * Hiding everything first means a mode missing from the list leaves its option gone instead of
     * in its layout default state.
     */
    private void setupOptions(ViewGroup dpcLogin) {
        hideOptions(dpcLogin);
        hideDivider(dpcLogin);

        ArrayList<Integer> availableModes = getAvailableModes();

        if (supportsDeviceOwner(availableModes)) {
            showDeviceOwnerOption(dpcLogin);
        }

        // The divider separates the two options, so it is shown only when the device-owner option
        // is shown too.
        if (supportsProfileOwner(availableModes)) {
            if (supportsDeviceOwner(availableModes)) {
                showDivider(dpcLogin);
            }
            showProfileOwnerOption(dpcLogin);
        }
    }

    @Override
    public void onBackPressed() {
        // Sets the cancel result before the default back handling finishes the activity, so the
        // caller receives RESULT_CANCELED.
        setResult(Activity.RESULT_CANCELED);
        super.onBackPressed();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_get_provisioning_mode);

        // The dpc_login view must be a LinearLayout, or this cast throws ClassCastException.
        ViewGroup dpcLogin = (LinearLayout) findViewById(R.id.dpc_login);
        setupOptions(dpcLogin);
    }
}
