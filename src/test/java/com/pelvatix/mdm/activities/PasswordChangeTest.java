/*
 * Drives the passcode compliance path from a stored policy to the system settings under
 * Robolectric. It initializes the runtime, stores a passcode policy whose only rule is a minimum
 * length of 4, and runs a notify-only compliance sync. The notification's content intent is then
 * followed into PasswordChange, whose lock view must launch the security settings action and
 * finish the prompt.
 */
package com.pelvatix.mdm.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.provider.Settings;

import com.pelvatix.common.Compliance;
import com.pelvatix.common.JSONWebServices.Models.DevicePolicyPasscode;
import com.pelvatix.mdm.MdmRuntime;
import com.pelvatix.mdm.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The password change prompt, opened from the compliance notification when the device's passcode
 * falls short of the passcode policy.
 */
@RunWith(RobolectricTestRunner.class)
public class PasswordChangeTest {
    @Test
    public void failedPasscodeNotificationOpensThePromptWhichOpensSecuritySettings() {
        Application app = RuntimeEnvironment.getApplication();
        MdmRuntime.initialize(app);
        MdmRuntime.getSettings().EnrollmentPolicyResult.setValue(true);
        DevicePolicyPasscode passcode = new DevicePolicyPasscode();
        passcode.MinLength = 4;
        // The policy reaches the sync only through the runtime database's model store, so it must
        // be saved before sync is called.
        MdmRuntime.getDatabase().getModelStore(DevicePolicyPasscode.class).save(passcode);

        MdmRuntime.getCompliance().sync(Compliance.SyncMode.NotifyOnly);

        // Takes the first posted notification; if the sync posted none, get(0) throws instead of
        // an assertion failing.
        Notification notification = shadowOf(app.getSystemService(NotificationManager.class)).getAllNotifications().get(0);
        Intent opened = shadowOf(notification.contentIntent).getSavedIntent();
        assertEquals(PasswordChange.class.getName(), opened.getComponent().getClassName());
        PasswordChange prompt = Robolectric.buildActivity(PasswordChange.class, opened).setup().get();
        assertNotNull(prompt.getSupportActionBar());

        prompt.findViewById(R.id.password_change_lock).performClick();
        assertEquals(Settings.ACTION_SECURITY_SETTINGS, shadowOf(app).getNextStartedActivity().getAction());
        assertTrue(prompt.isFinishing());
    }
}
