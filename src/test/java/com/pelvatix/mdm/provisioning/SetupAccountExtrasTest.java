/*
 * Checks, under Robolectric so Android's Intent, Account and PersistableBundle work off-device,
 * that SetupAccountExtras copies setup-wizard extras into an admin bundle only when the intent
 * carries the wizard flag.
 */
package com.pelvatix.mdm.provisioning;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.accounts.Account;
import android.content.Intent;
import android.os.PersistableBundle;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SetupAccountExtrasTest {
    @Test
    public void setupWizardExtrasReachTheAdminBundleOnlyFromTheSetupWizard() {
        Intent fromWizard = new Intent().putExtra("is_setup_wizard", true)
                .putExtra("account", new Account("user@example.com", "com.google"));
        PersistableBundle extras = new PersistableBundle();
        SetupAccountExtras.putSetupExtras(fromWizard, extras);
        // The boolean intent extra is expected to come back as the string "true".
        assertEquals("true", extras.getString("is_setup_wizard"));
        assertEquals("user@example.com", SetupAccountExtras.getAccountName(extras));

        PersistableBundle untouched = new PersistableBundle();
        // An account but no is_setup_wizard extra, so nothing should be copied.
        SetupAccountExtras.putSetupExtras(new Intent().putExtra("account", new Account("a", "b")), untouched);
        assertNull(SetupAccountExtras.getAccountName(untouched));
    }
}
