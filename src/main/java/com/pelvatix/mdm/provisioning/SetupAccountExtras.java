/*
 * Static helpers that read and write provisioning values in an Intent and in a PersistableBundle
 * of management extras. The getters return null when the bundle is null or the key is absent; the
 * authentication getter returns false in those cases. putSetupExtras copies the setup-wizard flag
 * and the account name from the intent into the bundle.
 */
package com.pelvatix.mdm.provisioning;

import android.accounts.Account;
import android.annotation.TargetApi;
import android.content.Intent;
import android.os.Build;
import android.os.PersistableBundle;

/**
 * Parsing helpers for mdm setup metadata related to a work account.
 */
@TargetApi(Build.VERSION_CODES.LOLLIPOP)
public class SetupAccountExtras {

    public static Account getAccount(Intent prov) {
        if (prov != null) {
            return prov.getParcelableExtra("account");
        }
        return null;
    }

    public static String getAccountIdentifier(PersistableBundle mdm) {
        return mdm != null ? mdm.getString("AccountIdentifier", null) : null;
    }

    /**
     * Nothing is written unless the intent carries the setup-wizard extra; when it does, mdm must
     * not be null.
     */
    public static void putSetupExtras(Intent prov, PersistableBundle mdm) {
        if (hasSetupWizardExtra(prov)) {
            // The flag is stored as the string "true" or "false", so it has to be read back with
            // getString, not getBoolean.
            mdm.putString("is_setup_wizard",
                    Boolean.toString(prov.getBooleanExtra("is_setup_wizard", false)));
            Account account = getAccount(prov);
            if (account != null) {
                mdm.putString("account_name", account.name);
            }
        }
    }

    public static String getAccountName(PersistableBundle mdm) {
        return mdm != null ? mdm.getString("account_name", null) : null;
    }

    public static boolean hasSetupWizardExtra(Intent prov) {
        // The key only has to be present with a non-null value; its type is not checked.
        return prov != null && prov.getExtras() != null
                && prov.getExtras().get("is_setup_wizard") != null;
    }

    public static String getApplicationServer(PersistableBundle mdm) {
        return mdm != null ? mdm.getString("ApplicationServer", null) : null;
    }

    /**
     * Returns a boxed Boolean that is never null.
     */
    public static Boolean getRequireUserAuthentication(PersistableBundle mdm) {
        boolean authReq = false;
        // Below API 22 the result is always false whatever the bundle holds, because
        // PersistableBundle.getBoolean only exists from API 22.
        if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP_MR1) {
            if (mdm != null) {
                authReq = mdm.getBoolean("RequireUserAuthentication",
                        false);
            }
        }
        return authReq;
    }

}
