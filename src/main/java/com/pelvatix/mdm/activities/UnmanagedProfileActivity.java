/*
 * Handles two intent actions. The work-profile action shows a non-cancelable dialog whose button
 * starts managed-profile provisioning, and the outcome comes back through onActivityResult, which
 * re-prompts until the result is RESULT_OK. The credentials action copies the stored portal
 * credentials into a result intent, resets the registration flag, starts the cleanup service and
 * marks installation complete. A missing or unrecognised action just finishes.
 */
package com.pelvatix.mdm.activities;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;

import com.pelvatix.common.AndroidWorkPolicy;
import com.pelvatix.common.Logger.LogLevel;
import com.pelvatix.mdm.ApplicationService;
import com.pelvatix.mdm.DeviceAdminReceiver;
import com.pelvatix.mdm.MdmRuntime;

public class UnmanagedProfileActivity extends Activity
{
    /**
     * Built from the application context, so the returned name does not hold on to the caller's
     * context.
     */
    public static ComponentName getComponentName(Context context)
    {
        return new ComponentName(context.getApplicationContext(), UnmanagedProfileActivity.class);
    }

    /**
     * The dialog cannot be dismissed by back or an outside tap, so the Yes button is the only way
     * out and it always starts a provisioning attempt.
     */
    private static void showDialog(Activity activity, String message)
    {
        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        builder.setTitle("Create Work Profile");
        builder.setMessage(message);
        builder.setCancelable(false);
        builder.setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener()
        {
            public void onClick(DialogInterface dialog, int which)
            {
                // The 1 passed here matches the request code onActivityResult checks, which is how
                // a declined or failed attempt gets re-prompted.
                if (AndroidWorkPolicy.provisionManagedProfile(activity, DeviceAdminReceiver.getComponentName(activity), 1))
                    MdmRuntime.getLogger().log("UnmanagedProfileActivit", LogLevel.Info, "Successfully created work profile.");
                else
                    MdmRuntime.getLogger().log("UnmanagedProfileActivit", LogLevel.Info, "Failed to create work profile.");
            }
        });
        builder.show();
    }

    // Asks the service to cancel its alarm, delete the database and disable the receivers.
    private static void startCleanupService(Context context)
    {
        Intent serviceIntent = new Intent(context, ApplicationService.class);
        serviceIntent.setAction(ApplicationService.Actions.CLEANUP);
        serviceIntent.putExtra("ApplicationService.EXTRA_CANCEL_ALARM", true);
        serviceIntent.putExtra("ApplicationService.EXTRA_DELETE_DATABASE", true);
        serviceIntent.putExtra("ApplicationService.EXTRA_DISABLE_WIFI_RECEIVER", true);
        serviceIntent.putExtra("ApplicationService.EXTRA_DISABLE_DEVICE_ADMIN_RECEIVER", true);
        context.startService(serviceIntent);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        super.onActivityResult(requestCode, resultCode, data);

        // Results with any other request code skip this block and simply finish.
        if (requestCode == 1)
        {
            if (resultCode == RESULT_OK)
                MdmRuntime.getLogger().log("UnmanagedProfileActivit", LogLevel.Info, "Work profile create has been initiated.");
            else
            {
                MdmRuntime.getLogger().log("UnmanagedProfileActivit", LogLevel.Info, "Work profile create has not been initiated.  Prompting user to try again.");
                showDialog(this, "You must create a work profile.");
                // Returning before finish() keeps the activity alive so the new dialog stays on
                // screen and a later result can still arrive.
                return;

            }
        }

        finish();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        // The runtime is initialized before any use of its logger, settings or device below.
        MdmRuntime.initialize(this);

        String action = getIntent().getAction();

        if (action != null && !action.isEmpty())
        {
            if (action.equalsIgnoreCase("UnmanagedProfileActivity.ACTION_WORK_PROFILE_CREATE"))
            {
                showDialog(this, "A work profile has been assigned.  Close this dialog to continue.");
                // Returning here keeps the activity open to receive the provisioning result in
                // onActivityResult.
                return;
            }
            else
            if (action.equalsIgnoreCase("com.pelvatix.mdm.AndroidWork.ACTION_REQUEST_CREDENTIALS"))
            {
                getCallingActivity();
                getCallingPackage();

                Intent resultIntent = new Intent();

                // Hand the stored portal credentials back to the caller, then clean up this instance.
                if (MdmRuntime.getSettings().HasInitialized.getValue())
                {
                    resultIntent.putExtra("MainActivity.EXTRA_PASSWORD", MdmRuntime.getSettings().RovaPortalPassword.getValue());
                    resultIntent.putExtra("MainActivity.EXTRA_USER_NAME", MdmRuntime.getSettings().RovaPortalUserID.getValue());
                    resultIntent.putExtra("MainActivity.EXTRA_APPLICATION_INSTALL_UUID", MdmRuntime.getSettings().ApplicationInstallUUID.getValue());
                    resultIntent.putExtra("ApplicationServer", MdmRuntime.getSettings().RovaPortalServerList.getValue());

                    // Clearing this flag before cleanup ensures the next launch treats
                    // registration as not yet attempted.
                    MdmRuntime.getSettings().RegistrationAttempted.setValue(false);
                    startCleanupService(this);
                    MdmRuntime.getDevice().updateStatus("Installation Complete", true, "InstallComplete", "Close");
                }

                // RESULT_OK is returned even when settings were never initialized; in that case
                // the result intent carries no extras, so callers must check for them.
                setResult(RESULT_OK, resultIntent);
            }
        }

        // Reached for a null, empty or unrecognised action as well as after the credentials
        // hand-off.
        finish();
    }
}
