/*
 * Ends device-owner setup. It reads the provisioning admin extras bundle from the launching
 * intent, logs it, and gets the account name, identifier, server and auth flag through
 * SetupAccountExtras. It then builds a SplashScreenActivity intent that carries the bundle and
 * those values, and copies selected keys into the "com.pelvatix.mdm" shared preferences. onCreate
 * starts that intent itself and finishes, and the Next button starts the same intent, so
 * nextIntent must be built before either runs.
 */
package com.pelvatix.mdm.activities;

import android.app.Activity;
import android.app.admin.DevicePolicyManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.PersistableBundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.TextView;

import com.android.setupwizardlib.SetupWizardLayout;
import com.android.setupwizardlib.view.NavigationBar;
import com.pelvatix.mdm.R;
import com.pelvatix.mdm.provisioning.SetupAccountExtras;

/**
 * Shown at the end of device owner provisioning. It stores some of the admin
 * extras, shows the managed account and forwards everything to the splash screen.
 */
public class FinishSyncAuthDeviceOwnerActivity extends Activity implements NavigationBar.NavigationBarListener {

    /**
     * Built once in onCreate and reused by onNavigateNext; it is null until onCreate has run.
     */
    Intent nextIntent;
    /**
     * Overwritten in onCreate by the getter's result; TextUtils.isEmpty below treats both null and
     * empty as no account.
     */
    String accountName = "";

    String logTag="FinishDO";

    @Override
    public void onNavigateBack() {
        onBackPressed();
    }

    @Override
    public void onNavigateNext() {
        startActivity(nextIntent);
        finish();
    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.finish_sync_auth_device_owner_activity);

        SetupWizardLayout mSetupWizardLayout = (SetupWizardLayout) findViewById(R.id.setup_wizard_layout);



        NavigationBar navigationBar = mSetupWizardLayout.getNavigationBar();
        navigationBar.setNavigationBarListener(this);
        // Relabels Next as the finish action; Back stays visible and is routed through
        // onNavigateBack to the default back behavior.
        navigationBar.getNextButton().setText(R.string.finish_button);
        navigationBar.getBackButton().setVisibility(View.VISIBLE);

        Log.i(logTag, " FinishSyncAuthDeviceOwnerActivity started");
        getPackageManager();

        /** Capture the admin extras from the intent */
        PersistableBundle bundle = getIntent().getParcelableExtra(DevicePolicyManager.EXTRA_PROVISIONING_ADMIN_EXTRAS_BUNDLE);

        // A missing bundle is only logged here, and the SetupAccountExtras getters below are then
        // passed null.
        if (bundle!=null) {
            for (String key : bundle.keySet()) {
                Log.i(logTag, key + " => " + bundle.get(key) + ";");
            }
        } else {
            Log.e(logTag, "NO ADMIN EXTRAS FOUND.");
        }


        accountName = SetupAccountExtras.getAccountName(bundle);
        String accountIdentifier = SetupAccountExtras.getAccountIdentifier(bundle);
        String applicationServer = SetupAccountExtras.getApplicationServer(bundle);
        Boolean requireUserAuthentication = SetupAccountExtras.getRequireUserAuthentication(bundle);

        // An absent identifier is forwarded as an empty string, so the next screen gets a String
        // extra either way.
        if (accountIdentifier==null) {
            accountIdentifier = "";
        }

        // Both branches target SplashScreenActivity; the account name only decides whether the
        // label and name view become visible.
        if (!TextUtils.isEmpty(accountName)) {
            Log.i(logTag, " FinishSyncAuthDeviceOwnerActivity account = " + accountName);
            findViewById(R.id.managed_account_name_label).setVisibility(View.VISIBLE);
            TextView name = (TextView) findViewById(R.id.managed_account_name);

            name.setText(accountName);
            name.setVisibility(View.VISIBLE);
            nextIntent = new Intent(FinishSyncAuthDeviceOwnerActivity.this, SplashScreenActivity.class);
        } else {
            Log.i(logTag, " FinishSyncAuthDeviceOwnerActivity account is empty");
            nextIntent = new Intent(FinishSyncAuthDeviceOwnerActivity.this, SplashScreenActivity.class);
        }

        Log.i(logTag, " launching " + nextIntent.getClass().getCanonicalName() );
        // NEW_TASK with CLEAR_TASK makes the splash screen the root of a fresh task, so Back can't
        // return to this screen.
        nextIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        // ApplicationServer is added below only when non-null, while RequireUserAuthentication is
        // passed even when the getter returned null.
        nextIntent.putExtra(DevicePolicyManager.EXTRA_PROVISIONING_ADMIN_EXTRAS_BUNDLE, bundle );

        nextIntent.putExtra("MainActivity.EXTRA_GOOGLE_USER_NAME", accountName);
        nextIntent.putExtra("AccountIdentifier", accountIdentifier);
        if (applicationServer!=null)
            nextIntent.putExtra("ApplicationServer", applicationServer);
        nextIntent.putExtra("RequireUserAuthentication", requireUserAuthentication);

        try {
            // String keys are stored only when their value is non-null, and apply() writes
            // asynchronously. Any exception here, including one from reading the bundle, is caught
            // and only logged, so the launch below still happens.
            SharedPreferences prefs = getSharedPreferences("com.pelvatix.mdm", Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = prefs.edit();

            //Save certain extras to storage
            if (bundle.containsKey("ApplicationServer") && bundle.getString("ApplicationServer") != null) {
                editor.putString("ApplicationServer", bundle.getString("ApplicationServer"));
                Log.i(logTag, "Found server:" + bundle.getString("ApplicationServer"));
            }
            if (bundle.containsKey("RequireUserAuthentication")) {
                editor.putBoolean("RequireUserAuthentication", bundle.getBoolean("RequireUserAuthentication"));
                Log.i(logTag, "Found auth required:" + bundle.getString("RequireUserAuthentication"));
            }
            if (bundle.containsKey("MainActivity.EXTRA_GOOGLE_USER_NAME"))
            {
                if (bundle.getString("MainActivity.EXTRA_GOOGLE_USER_NAME") != null)
                    editor.putString("MainActivity.EXTRA_GOOGLE_USER_NAME", bundle.getString("MainActivity.EXTRA_GOOGLE_USER_NAME"));
                Log.i(logTag, "Found Google User:" + bundle.getString("MainActivity.EXTRA_GOOGLE_USER_NAME"));
            }
            if (bundle.containsKey("AccountIdentifier")) {
                if (bundle.getString("AccountIdentifier") != null)
                    editor.putString("AccountIdentifier", bundle.getString("AccountIdentifier"));
                Log.i(logTag, "Found Company ID:" + bundle.getString("AccountIdentifier"));
            }
            editor.apply();

        }
        catch (Exception e)
        {
            Log.i(logTag, "Error saving Admin Extras");
        }

        /** Display all the extras received. */
        String extras = "";
        // Builds one line of every key and value for the adminextras view; for example, keys a=1
        // and b=x give " a => 1; b => x;".
        if (bundle!=null) {
            for (String key : bundle.keySet()) {
                Log.i(logTag, key + " => " + bundle.get(key) + ";");
                extras = extras + " " + key + " => " + bundle.get(key) + ";";
            }
        } else {
            Log.e(logTag, "NO ADMIN EXTRAS FOUND.");
            extras = "<<<<<NO EXTRAS FOUND>>>>>";
        }
        ((TextView) findViewById(R.id.adminextras)).setText(extras);

        // onCreate hands off to the splash screen itself, without waiting for the Next button.
        startActivity(nextIntent);
        finish();
    }


}
