package com.pelvatix.mdm;

import android.accounts.Account;
import android.accounts.AccountManager;

import com.pelvatix.common.Logger.LogLevel;

import java.util.Arrays;
import java.util.List;

public class AndroidWorkManager {
    private static final String logTag = "AndroidWorkManager";

    /**
     * The Google accounts on the device (in a work profile, the profile's); null when they can't
     * be read.
     */
    public static List<Account> getAccounts() {
        try {
            return Arrays.asList(AccountManager.get(MdmRuntime.appContext).getAccountsByType("com.google"));
        } catch (SecurityException e) {
            MdmRuntime.getLogger().log(logTag, LogLevel.Warn, "getAccounts", e);
            return null;
        }
    }
}
