package com.google.android.apps.work.dpcsupport;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.admin.DevicePolicyManager;
import android.content.Context;
import android.os.AsyncTask;
import android.os.SystemClock;
import android.os.UserManager;
import android.support.annotation.WorkerThread;
import android.util.Log;

import com.google.android.gms.auth.GoogleAuthException;
import com.google.android.gms.auth.GoogleAuthUtil;

import java.io.IOException;
import java.util.Arrays;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

/**
 * Class responsible for removing enroller accounts from the device.
 */
class EnrollerAccountRemover {
    /**
     * Ten seconds expressed in milliseconds (10,000). This is the pause after each failed removal
     * attempt of one account.
     */
    private static final long retryDelayMillis = TimeUnit.MILLISECONDS.convert(
            10, TimeUnit.SECONDS);

    private final Context context;
    private final DeviceStateHelper deviceState;
    private final DevicePolicyManager devicePolicyManager;
    private final UserManager userManager;

    /**
     * Creates an {@code EnrollerAccountRemover}.
     * @param context The {@code Context} in which this instance is running.
     */
    EnrollerAccountRemover(Context context) {
        this.context = context;
        this.deviceState = new DeviceStateHelper(context);
        this.devicePolicyManager =
                (DevicePolicyManager) context.getSystemService(Context.DEVICE_POLICY_SERVICE);
        this.userManager =
                (UserManager) context.getSystemService(Context.USER_SERVICE);
    }

    /**
     * Removes an enroller account from the device, waiting up to 30 seconds for the result.
     * @param account The enroller account to remove.
     * @return True if the account was removed, false otherwise.
     */
    private boolean removeAccount(final Account account) {
        // A false result here is retried by removeEnrollerAccounts just like a failed removal.
        if (!deviceState.isDeviceOwner()) {
            Log.e("dpcsupport", "Cannot remove enroller accounts when not device owner.");
            return false;
        }

        String googleAccountType = "com.google";

        // Removal is not attempted when "com.google" accounts are blocked from management or
        // account modification is restricted.
        if (Arrays.asList(devicePolicyManager.getAccountTypesWithManagementDisabled())
                .contains(googleAccountType)) {
            Log.e("dpcsupport", "Cannot remove enroller accounts if Google account management is"
                    + " disabled");
            return false;
        }

        if (userManager.hasUserRestriction(UserManager.DISALLOW_MODIFY_ACCOUNTS)) {
            Log.e("dpcsupport", "Cannot remove enroller accounts disallowed modifying accounts");
            return false;
        }

        // The removal runs on an AsyncTask while this thread waits in get below for up to 30
        // seconds, so this must not run on the main thread.
        final AsyncTask<Account, Void, Boolean> removeTask =
                new AsyncTask<Account, Void, Boolean>() {
            @Override
            protected Boolean doInBackground(Account... accounts) {
                Account account = accounts[0];

                try {
                    // Any exception other than GoogleAuthException or IOException reaches get below
                    // as an ExecutionException.
                    return GoogleAuthUtil.removeAccount(context, account).getBoolean(
                            "booleanResult");
                } catch (GoogleAuthException | IOException e) {
                    Log.e("dpcsupport", "Failed to remove enroller account: " + account.name, e);
                    return false;
                }
            }
        }.execute(account);

        try {
            return removeTask.get(30, TimeUnit.SECONDS);
        } catch (InterruptedException e) {
            // Restore the interrupt flag so code further up the stack can still see it.
            Thread.currentThread().interrupt();
            Log.e("dpcsupport", "Failed to remove enroller account - thread interrupted", e);
        } catch (ExecutionException e) {
            Log.e("dpcsupport", "Failed to remove enroller account - failed", e);
        } catch (TimeoutException e) {
            Log.e("dpcsupport", "Failed to remove enroller account - timed out", e);
            // Cancelling interrupts the background task, and this call still returns false even if
            // the removal later completes.
            removeTask.cancel(true);
        }

        return false;
    }

    /**
     *  Attempts to remove all of the enroller accounts from the device, trying each removal up
     *  to 10 times. Google accounts whose names contain '@' are left in place.
     * @return {@code true} if all of the enroller accounts have been removed, {@code false}
     * otherwise.
     */
    @WorkerThread
    boolean removeEnrollerAccounts() {
        // Only accounts without '@' are treated as enroller accounts. Accounts with '@' are logged
        // and skipped, so they never cause a false result. With no accounts, the method returns
        // true.
        for (Account account : AccountManager.get(context).getAccountsByType("com.google")) {
            if (account.name.contains("@")) {
                Log.w("dpcsupport", "Unexpected account on device: " + account.name);
            } else {
                Log.i("dpcsupport", "Removing enroller account: " + account.name);

                // Each account gets at most 10 attempts. A failed attempt waits up to 30 s and
                // then sleeps 10 s, so one account can hold this thread for about 10 × 40 s = 400
                // s.
                boolean isAccountRemovalSuccessful = false;
                int maxRetries = 10;

                for (int retryCount = 0; (retryCount < maxRetries) && !isAccountRemovalSuccessful;
                        ++retryCount) {
                    isAccountRemovalSuccessful = removeAccount(account);

                    if ((retryCount < maxRetries) && !isAccountRemovalSuccessful) {
                        SystemClock.sleep(retryDelayMillis);
                    }
                }

                // The first account that cannot be removed ends the scan, and later accounts are
                // not tried.
                if (!isAccountRemovalSuccessful) {
                    return false;
                }
            }
        }

        return true;
    }
}
