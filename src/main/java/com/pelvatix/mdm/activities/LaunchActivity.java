/*
 * Decides where a launch goes. If this app is not already owner, no device or profile owner
 * exists, and the intent carries setup wizard extras or the work-profile-create action, it starts
 * SetupSyncAuthManagement for a result and passes that result code back to its caller. Otherwise
 * it opens SplashScreenActivity. A recreated instance finishes at once instead of starting the
 * flow again.
 */
package com.pelvatix.mdm.activities;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import com.pelvatix.mdm.R;
import com.pelvatix.mdm.provisioning.DeviceOwnershipChecks;
import com.pelvatix.mdm.provisioning.SetupAccountExtras;

public class LaunchActivity extends Activity {
    private static String tag = "LaunchActivity";
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Request code 1 is the setup flow; its result code is relayed unchanged without data, and
        // this activity closes.
        if (requestCode == 1) {
            setResult(resultCode);
            finish();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.splash);
        try {
            Log.d(tag, "Action Launch");
            if (savedInstanceState != null) {
                this.finish();
            } else {
                Intent intent;
                // The first branch copies all launch extras into the setup intent, while the
                // second adds them only when present.
                if (!DeviceOwnershipChecks.isCurrentAppOwner(this) && !DeviceOwnershipChecks.hasDeviceOrProfileOwner(this) && SetupAccountExtras.hasSetupWizardExtra(this.getIntent())) {
                    intent = new Intent(this, SetupSyncAuthManagement.class).putExtras(getIntent().getExtras());
                    this.startActivityForResult(intent, 1);

                } else if (!DeviceOwnershipChecks.isCurrentAppOwner(this) && !DeviceOwnershipChecks.hasDeviceOrProfileOwner(this) && this.getIntent().getAction() != null && this.getIntent().getAction().equals("UnmanagedProfileActivity.ACTION_WORK_PROFILE_CREATE")) {
                    intent = new Intent(this, SetupSyncAuthManagement.class);
                    if (getIntent().getExtras()!=null)
                    {
                        intent.putExtras(getIntent().getExtras());
                    }

                    this.startActivityForResult(intent, 1);

                } else {
                    setContentView(R.layout.splash);
                    startActivity(new Intent(this, SplashScreenActivity.class));

                }

            }

        }
        catch (Exception ex)
        {
            Log.d(tag, ex.getMessage());
        }
    }
}
