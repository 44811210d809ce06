/*
 * Holds the state the app's screens share: a compliance tracker, the screen now in front, and the
 * pending credential request. screenTracker, which MdmRuntime.initialize registers, keeps
 * currentActivity current from lifecycle callbacks so background work can find a screen to raise a
 * prompt on. setCredentialRequest must run before getCredentialDialog, which takes its title from
 * that request, and the dialog's OK button writes the entered user and password into the
 * registry's settings.
 */
package com.pelvatix.mdm;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.InputType;
import android.widget.EditText;
import android.widget.LinearLayout;

import com.pelvatix.common.Compliance;
import com.pelvatix.common.CredentialRequest;
import com.pelvatix.common.PolicyRegistry;

/**
 * The shared objects as the app's screens reach them, and the credentials the user is asked for.
 */
public class MdmApp {
    public static final ComplianceTracker complianceTracker = new ComplianceTracker();
    /**
     * Set by setCredentialRequest; getCredentialDialog reads its title with no null check, so it
     * must be set first.
     */
    private static CredentialRequest credentialRequest;
    /**
     * Null while none of the app's screens is resumed.
     */
    private static Activity currentActivity;

    /**
     * Follows which of the app's screens is in front, for prompts that background work raises.
     */
    static final Application.ActivityLifecycleCallbacks screenTracker = new Application.ActivityLifecycleCallbacks() {
        @Override
        public void onActivityResumed(Activity activity) {
            currentActivity = activity;
        }

        @Override
        public void onActivityPaused(Activity activity) {
            // Clears only when the paused screen is still the recorded one, so a pause arriving
            // after another screen has resumed leaves the newer screen in place.
            if (currentActivity == activity) {
                currentActivity = null;
            }
        }

        @Override
        public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
        }

        @Override
        public void onActivityStarted(Activity activity) {
        }

        @Override
        public void onActivityStopped(Activity activity) {
        }

        @Override
        public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
        }

        @Override
        public void onActivityDestroyed(Activity activity) {
        }
    };

    /**
     * May return null, so callers must check before raising a prompt.
     */
    public static Activity getCurrentActivity() {
        return currentActivity;
    }

    public static Compliance getPolicyManager() {
        return PolicyRegistry.policyManager;
    }

    public static void setCredentialRequest(CredentialRequest request) {
        credentialRequest = request;
    }

    /**
     * A dialog asking for the portal user and password of the current request; OK stores them.
     */
    public static Dialog getCredentialDialog(Activity activity) {
        final EditText user = new EditText(activity);
        user.setHint("User name");
        // The user field starts with the stored portal user; the password field starts empty.
        user.setText(PolicyRegistry.settings.RovaPortalUserID.getValue());
        final EditText password = new EditText(activity);
        password.setHint("Password");
        password.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
        LinearLayout fields = new LinearLayout(activity);
        fields.setOrientation(LinearLayout.VERTICAL);
        fields.addView(user);
        fields.addView(password);

        // Created but not shown; the caller shows it. Cancel has no listener, so it only dismisses
        // and leaves the stored values unchanged.
        return new AlertDialog.Builder(activity)
                .setTitle(credentialRequest.title)
                .setView(fields)
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Both values are stored exactly as entered, empty text included.
                        PolicyRegistry.settings.RovaPortalUserID.setValue(user.getText().toString());
                        PolicyRegistry.settings.RovaPortalPassword.setValue(password.getText().toString());
                    }
                })
                .setNegativeButton(android.R.string.cancel, null)
                .create();
    }
}
