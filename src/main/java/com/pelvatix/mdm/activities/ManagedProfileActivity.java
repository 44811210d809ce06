/*
 * Drives the work-profile setup hand-off: an ACTION_INITIALIZE launch checks the GET_ACCOUNTS
 * permission, a grant leads to a credentials activity started for result, and an OK result
 * forwards its extras to SplashScreenActivity, while an ACTION_LAUNCH launch goes straight to the
 * splash screen. When the permission is denied, a non-cancelable rationale dialog requests it
 * again, and onRequestPermissionsResult either continues to the credentials step or, once the
 * static permissionPromptShown flag is set, wipes the managed profile. Every launch path except
 * initialize finishes this activity in onCreate, since only that path must stay open to receive
 * results.
 */
package com.pelvatix.mdm.activities;

import android.Manifest;
import android.annotation.TargetApi;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.util.Log;

import androidx.core.content.ContextCompat;

import com.pelvatix.common.AndroidWorkPolicy;
import com.pelvatix.mdm.R;

public class ManagedProfileActivity extends Activity {

    private static final String LOG_TAG = "ManagedProfileActivity";

    private static final int REQUEST_CODE_CREDENTIALS = 1;

    private static boolean permissionPromptShown = false;

    /**
     * Built from the application context, so the name refers to this activity in this package
     * whatever context is passed.
     */
    public static ComponentName getComponentName(Context context) {

        Context appContext = context.getApplicationContext();
        return new ComponentName(appContext, ManagedProfileActivity.class);
    }

    private static void requestAccountsPermission(Activity activity) {

        String rationale = "You must grant permission to access contacts in order to set up the work profile.";
        checkAccountsPermission(activity, rationale);
    }

    @TargetApi(23)
    private static void checkAccountsPermission(Activity activity, String rationale) {

        // Does nothing where isApi22OrLater is false; otherwise a granted permission goes straight
        // to the credentials request and a denied one shows the rationale dialog.
        if (AndroidWorkPolicy.isApi22OrLater(activity) == false) {
            return;
        }

        int permissionCheck = ContextCompat.checkSelfPermission(activity, Manifest.permission.GET_ACCOUNTS);
        if (permissionCheck == PackageManager.PERMISSION_GRANTED) {
            requestCredentials(activity);
        } else if (permissionCheck == PackageManager.PERMISSION_DENIED) {
            showPermissionRationale(activity, rationale);
        }
    }

    @TargetApi(23)
    private static void requestCredentials(Activity activity) {

        Log.v(LOG_TAG, "RequestCredentials");
        if (AndroidWorkPolicy.isApi22OrLater(activity) == false) {
            return;
        }

        // Starts whichever activity handles the credentials action, for a result; when none
        // resolves it only logs, and this activity stays open.
        Intent intent = new Intent("com.pelvatix.mdm.AndroidWork.ACTION_REQUEST_CREDENTIALS");
        if (intent.resolveActivity(activity.getPackageManager()) != null) {
            activity.startActivityForResult(intent, REQUEST_CODE_CREDENTIALS);
        } else {
            Log.v(LOG_TAG, "RequestCredentials can't resolve Activity");
        }
    }

    @TargetApi(23)
    private static void showPermissionRationale(final Activity activity, String message) {

        if (AndroidWorkPolicy.isApi22OrLater(activity) == false) {
            return;
        }

        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        builder.setTitle("Approve Permission");
        builder.setMessage(message);
        builder.setCancelable(false);
        // The dialog cannot be dismissed; its button issues the runtime request with code 0, whose
        // answer arrives in onRequestPermissionsResult, which does not check the code.
        builder.setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {

                String[] permissions = new String[] { Manifest.permission.GET_ACCOUNTS };
                activity.requestPermissions(permissions, 0);
            }
        });

        builder.show();
    }

    private static void launchSplashScreen(Context context) {

        Intent splashScreen = new Intent(context, SplashScreenActivity.class);
        context.startActivity(splashScreen);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {

        super.onActivityResult(requestCode, resultCode, data);
        // Only an OK result for the credentials request continues; any other result, or an
        // exception while forwarding, leaves this activity open.
        if (requestCode == REQUEST_CODE_CREDENTIALS && resultCode == Activity.RESULT_OK) {
            try {
                // The portal credentials go on to the splash screen, which stores them for enrollment.
                Intent splashScreen = new Intent(this, SplashScreenActivity.class);
                splashScreen.putExtras(data);
                startActivity(splashScreen);

                finish();
            } catch (Exception ex) {
            }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        final String action = getIntent().getAction();

        setContentView(R.layout.splash);
        // Only the initialize action returns early without finishing, which keeps the activity
        // alive for the permission and credentials results; every other path reaches the finish
        // below.
        if (action == null || action.isEmpty()) {
            finish();
        } else if (action.equalsIgnoreCase("ManagedProfileActivity.ACTION_INITIALIZE")) {
            Log.d(LOG_TAG, "Action Init");
            requestAccountsPermission(this);
            return;
        }

        else if (action.equalsIgnoreCase("com.pelvatix.mdm.AndroidWork.ACTION_LAUNCH")) {
            Log.d(LOG_TAG, "Action Launch");
            launchSplashScreen(this);
        } else {
            finish();
        }

        finish();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {

        Log.d(LOG_TAG, "onRequestPermissionsResult");
        // Empty arrays come from an interrupted request, which neither grants nor denies.
        if (grantResults.length == 0) {
            return;
        }
        // Mismatched arrays end the flow by finishing, with no grant decision taken.
        if (permissions.length != grantResults.length) {
            Log.e(LOG_TAG, "Permission list and grantResult list do not have same size.");
            finish();
            return;
        }

        // The first GET_ACCOUNTS entry marked granted continues to the credentials request; a
        // denial of it, or results for other permissions only, fall through.
        for (int i = 0; i < permissions.length; i++) {
            String permission = permissions[i];
            int grantResult = grantResults[i];
            Log.d(LOG_TAG, "permission: " + grantResult);

            if (permission.equals(Manifest.permission.GET_ACCOUNTS) && grantResult == PackageManager.PERMISSION_GRANTED) {
                requestCredentials(this);
                return;
            }
        }

        // The GET_ACCOUNTS permission was not granted: ask once more, then remove the work profile.
        if (!permissionPromptShown) {
            // Static, so the one extra prompt is remembered across instances of this activity
            // within the same process.
            permissionPromptShown = true;
            showPermissionRationale(this, "Failure to grant permission will delete the work profile.");
        } else {
            AndroidWorkPolicy.wipeManagedProfile(this);
            finish();
        }
    }
}
