/*
 * Runs the management setup step of the wizard. It reads a setup account and extras from the
 * launching intent, shows them, and starts either device-owner or work-profile provisioning
 * through DevicePolicyManager intents. On API 23 and above, when DeviceOwnershipChecks reports the
 * device as unmanaged and unprovisioned, onCreate starts device-owner provisioning at once and
 * onResume shows the device-owner option. Otherwise the user picks an option in a radio group and
 * presses next. Profile provisioning first checks Google Play services and may detour through the
 * Play Store. Each launch uses startActivityForResult with one of three request codes, and
 * onActivityResult routes the outcome.
 */
package com.pelvatix.mdm.activities;

import android.accounts.Account;
import android.annotation.TargetApi;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.admin.DevicePolicyManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.PersistableBundle;
import android.util.Log;
import android.view.ContextThemeWrapper;
import android.view.View;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.android.setupwizardlib.SetupWizardLayout;
import com.android.setupwizardlib.view.NavigationBar;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.pelvatix.common.AndroidWorkPolicy;
import com.pelvatix.mdm.DeviceAdminReceiver;
import com.pelvatix.mdm.R;
import com.pelvatix.mdm.MdmRuntime;
import com.pelvatix.mdm.provisioning.DeviceOwnershipChecks;
import com.pelvatix.mdm.provisioning.SetupAccountExtras;

import java.util.List;

@TargetApi(21)
public class SetupSyncAuthManagement extends Activity implements NavigationBar.NavigationBarListener {

    /**
     * Builds a device-owner provisioning request that names DeviceAdminReceiver as the admin. It
     * copies the setup extras from the launching intent into the admin-extras bundle and asks to
     * keep system apps enabled and to skip encryption. The result returns under
     * REQUEST_PROVISION_MANAGED_DEVICE. If nothing resolves the intent, only a toast is shown.
     */
    @TargetApi(23)
    private void provisionManagedDevice() {
        Intent provisioningIntent = new Intent(DevicePolicyManager.ACTION_PROVISION_MANAGED_DEVICE);
        provisioningIntent.putExtra(DevicePolicyManager.EXTRA_PROVISIONING_DEVICE_ADMIN_COMPONENT_NAME,
                DeviceAdminReceiver.getComponentName(this));

        PersistableBundle adminExtras = new PersistableBundle();
        SetupAccountExtras.putSetupExtras(getIntent(), adminExtras);
        // Each copied extra is logged as key => value for diagnosis; the bundle itself is not
        // changed.
        for (String key : adminExtras.keySet()) {
            Log.i("SetupSyncAuthManagement", key + " => " + adminExtras.get(key) + ";");
        }
        provisioningIntent.putExtra(DevicePolicyManager.EXTRA_PROVISIONING_ADMIN_EXTRAS_BUNDLE,
                adminExtras);
        provisioningIntent.putExtra(DevicePolicyManager.EXTRA_PROVISIONING_LEAVE_ALL_SYSTEM_APPS_ENABLED, true);
        provisioningIntent.putExtra(DevicePolicyManager.EXTRA_PROVISIONING_SKIP_ENCRYPTION, true);

        // resolveActivity returns null when no installed component handles the action, so
        // startActivityForResult is only called when a handler exists.
        if (provisioningIntent.resolveActivity(getPackageManager()) != null) {
            startActivityForResult(provisioningIntent, REQUEST_PROVISION_MANAGED_DEVICE);
        } else {
            Toast.makeText(this, R.string.provisioning_not_supported, Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Builds a work-profile provisioning request with the same extras bundle as device-owner
     * provisioning; the result returns under REQUEST_PROVISION_MANAGED_PROFILE.
     */
    private void provisionManagedProfile() {
        Account account = SetupAccountExtras.getAccount(getIntent());

        Intent provisioningIntent = new Intent(DevicePolicyManager.ACTION_PROVISION_MANAGED_PROFILE);
        // The admin component extra is added only on API 23 and above, while the package-name
        // extra below is added on every version.
        if (Build.VERSION.SDK_INT >= 23) {
            provisioningIntent.putExtra(DevicePolicyManager.EXTRA_PROVISIONING_DEVICE_ADMIN_COMPONENT_NAME,
                    DeviceAdminReceiver.getComponentName(this));
        }

        provisioningIntent.putExtra(DevicePolicyManager.EXTRA_PROVISIONING_DEVICE_ADMIN_PACKAGE_NAME,
                getPackageName());

        // A managed account from the launching intent is passed for migration only on API 22 and
        // above. On older versions a toast reports this, and provisioning continues without the
        // account.
        if (account != null) {
            if (Build.VERSION.SDK_INT>=22) {
                provisioningIntent.putExtra(DevicePolicyManager.EXTRA_PROVISIONING_ACCOUNT_TO_MIGRATE,
                        account);
            } else {
                Toast.makeText(this, R.string.migration_not_supported, Toast.LENGTH_SHORT).show();
            }
        }

        PersistableBundle adminExtras = new PersistableBundle();
        SetupAccountExtras.putSetupExtras(getIntent(), adminExtras);
        provisioningIntent.putExtra(DevicePolicyManager.EXTRA_PROVISIONING_ADMIN_EXTRAS_BUNDLE, adminExtras);

        provisioningIntent.putExtra(DevicePolicyManager.EXTRA_PROVISIONING_SKIP_ENCRYPTION, true);

        if (provisioningIntent.resolveActivity(getPackageManager()) != null) {
            startActivityForResult(provisioningIntent, REQUEST_PROVISION_MANAGED_PROFILE);
        } else {
            Toast.makeText(this, R.string.provisioning_not_supported, Toast.LENGTH_SHORT).show();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Initialized first, because other methods of this class later use MdmRuntime.appContext
        // and MdmRuntime.getDevice().
        MdmRuntime.initialize(this);
        setContentView(R.layout.setup_sync_auth_management_activity);
        SetupWizardLayout setupWizardLayout = (SetupWizardLayout) findViewById(R.id.setup_wizard_layout);
        NavigationBar navigationBar = setupWizardLayout.getNavigationBar();
        navigationBar.setNavigationBarListener(this);
        navigationBar.getNextButton().setText(R.string.setup_label);
        // Back is relabelled Cancel, and pressing it runs onNavigateBack, which records a status
        // and closes the task.
        navigationBar.getBackButton().setText("Cancel");

        // Add detail if a managed account exists
        Account account = SetupAccountExtras.getAccount(getIntent());
        if (account != null) {
            findViewById(R.id.managed_account_desc).setVisibility(View.VISIBLE);
            TextView tv = (TextView) findViewById(R.id.managed_account_name);
            tv.setVisibility(View.VISIBLE);
            tv.setText(account.name);
        }

        // onResume recomputes the same condition to show or hide the device-owner option.
        boolean canProvisionDeviceOwner = Build.VERSION.SDK_INT >= 23 && DeviceOwnershipChecks.isUnmanagedAndUnprovisioned(this);

        // Start device owner provisioning right away when it is possible.
        if (canProvisionDeviceOwner) {
            // startActivityForResult does not block, so the rest of this method still runs after
            // provisioning is launched.
            provisionManagedDevice();
        }

        PersistableBundle adminExtras = new PersistableBundle();
        SetupAccountExtras.putSetupExtras(getIntent(), adminExtras);
        // The extras are rebuilt here only for display. For keys a=1 and b=2 the text becomes " a
        // => 1; b => 2;", with each entry prefixed by a space in keySet order, and an empty bundle
        // leaves the text empty.
        String setupExtras = "";
        for (String key : adminExtras.keySet()) {
            Log.i("SetupSyncAuthManagement", key + " => " + adminExtras.get(key) + ";");
            setupExtras=setupExtras+" "+key + " => " + adminExtras.get(key) + ";";
        }
        ((TextView)findViewById(R.id.adminextras)).setText(setupExtras);
    }

    @Override
    public void onNavigateBack() {
        // Records an install-complete status on the device, then closes the whole task, so Cancel
        // ends setup.
        MdmRuntime.getDevice().updateStatus("Installation Complete",true, "InstallComplete", "Close");
        finishAndRemoveTask();
    }

    @Override
    public void onNavigateNext() {
        // Only the work-profile radio button leads to profile provisioning. Any other choice,
        // including no selection (-1), takes the device-owner path.
        RadioGroup options = (RadioGroup)findViewById(R.id.setup_options);
        int checkedId = options.getCheckedRadioButtonId();
        if (checkedId == R.id.setup_managed_profile) {
            checkPlayServicesAndProvisionProfile();
        } else {
            provisionManagedDevice();
        }
    }

    /**
     * Profile provisioning goes ahead only when isGooglePlayServicesAvailable returns SUCCESS, or when policy marks
     * Play services as optional. Otherwise a dialog blocks it.
     */
    void checkPlayServicesAndProvisionProfile() {
        GoogleApiAvailability googleApiAvailability = GoogleApiAvailability.getInstance();
        int result = googleApiAvailability.isGooglePlayServicesAvailable(this);

        if (result != ConnectionResult.SUCCESS && !AndroidWorkPolicy.isPlayServicesOptional(this)) {
            Dialog dialog = null;
            AlertDialog.Builder builder = new AlertDialog.Builder(new ContextThemeWrapper(this, R.style.VerizonAlertDialogTheme));
            // Because the dialog is not cancelable, it can only be closed through its single
            // button.
            builder.setCancelable(false);

            //Check if Google Play store is availabe
            Intent goToMarket = null;
            // The dialog depends on whether any activity handles the market URI for the Play
            // services package: if one does, an update prompt is shown, otherwise a dead-end
            // message.
            goToMarket = new Intent(Intent.ACTION_VIEW).setData(Uri.parse("market://details?id=com.google.android.gms"));
            Context context = MdmRuntime.appContext;
            PackageManager packageManager = context.getPackageManager();
            List<ResolveInfo> list = packageManager.queryIntentActivities(goToMarket, 0);

            if (list != null && !list.isEmpty()) {
                //In this case, Google Play app is enabled so provide a prompt for user
                //to go there to update Google Play services
                builder.setMessage("Google Play Services needs to be updated.  Click Update to continue.");
                builder.setTitle("Update Google Play Services");

                String buttonText = "Update";
                DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        Activity activity = SetupSyncAuthManagement.this;
                        Intent goToMarket = null;
                        try {
                            goToMarket = new Intent(Intent.ACTION_VIEW).setData(Uri.parse("market://details?id=com.google.android.gms"));
                            goToMarket.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                            // Returning from the store delivers REQUEST_CHECK_PLAY_SERVICES to
                            // onActivityResult, which may go on to provision the profile.
                            activity.startActivityForResult(goToMarket, REQUEST_CHECK_PLAY_SERVICES);
                        } catch (Exception e) {
                            //Google Play could not be opened; nothing to do
                        }

                    }
                };

                builder.setPositiveButton(buttonText, listener);
            } else {
                //In this case, Google Play app is not available, so tell the user that setup cannot continue
                builder.setMessage("Google Play Services not found.  Setup unable to continue.");
                builder.setTitle("Google Play Services not found");

                String buttonText = "Cancel";
                DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        //user opted to cancel, simply return;
                    }
                };

                builder.setPositiveButton(buttonText, listener);
            }

            dialog = builder.create();
            dialog.show();
        } else {
            provisionManagedProfile();
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        switch (requestCode) {
            case REQUEST_PROVISION_MANAGED_PROFILE:
                // The profile status is recorded before the result code is checked, so it is set
                // even when profile provisioning fails or is cancelled. Control then falls into
                // the shared result handling.
                MdmRuntime.getDevice().updateStatus("Setting up Android For Work Profile",true, "REGISTRATION", "");
                // falls through
            case REQUEST_PROVISION_MANAGED_DEVICE:
                 // On success, RESULT_OK is passed to this activity's caller and the screen
                 // finishes. On failure or cancel, a toast is shown and the screen stays open so
                 // the user can choose again.
                 if (resultCode == RESULT_OK) {
                    setResult(RESULT_OK);
                    finish();
                    return;
                } else {
                    Toast.makeText(this, R.string.provisioning_failed_or_cancelled, Toast.LENGTH_SHORT).show();
                    return;
                }
            case REQUEST_CHECK_PLAY_SERVICES:
                // A non-OK result from the store is not final. The check is run again, and profile
                // provisioning still goes ahead if it now returns SUCCESS.
                if (resultCode != Activity.RESULT_OK) {
                    int result = GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(this);
                    if (result != ConnectionResult.SUCCESS) {
                        return;
                    }
                }
                provisionManagedProfile();
                break;
        }
    }

    /**
     * These request codes are passed to startActivityForResult and matched in onActivityResult, so
     * the three values must stay distinct.
     */
    private static final int REQUEST_PROVISION_MANAGED_DEVICE = 2;
    private static final int REQUEST_PROVISION_MANAGED_PROFILE = 1;
    private static final int REQUEST_CHECK_PLAY_SERVICES = 3;

    @Override
    public void onResume() {
        super.onResume();
        // Recomputed on every resume, so the device-owner option is hidden when the API level is
        // below 23 or the device is already managed or provisioned, including changes made while
        // another activity was on top.
        boolean canProvisionDeviceOwner = Build.VERSION.SDK_INT >= 23 && DeviceOwnershipChecks.isUnmanagedAndUnprovisioned(this);
        View buttonview = findViewById(R.id.setup_device_owner);
        buttonview.setVisibility(canProvisionDeviceOwner ? View.VISIBLE : View.GONE);
    }
}
