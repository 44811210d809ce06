/*
 * Enables the authenticator for managed Google Play work accounts through Play Services, then
 * checks that it is actually registered. enable() returns at once when AuthenticatorHelper already
 * reports the work account type. Otherwise it requires device or profile ownership, waits up to 30
 * seconds for the Play Services task, and checks the authenticator again. A null result means
 * success. Every failure path logs and returns WORK_ACCOUNT_AUTHENTICATOR_NOT_ENABLED.
 */
package com.google.android.apps.work.dpcsupport;

import android.content.ComponentName;
import android.content.Context;
import android.support.annotation.WorkerThread;
import android.util.Log;

import com.google.android.apps.work.dpcsupport.EnsureCallback.EnsureErrorCode;
import com.google.android.gms.auth.GoogleAuthUtil;
import com.google.android.gms.auth.account.WorkAccount;
import com.google.android.gms.tasks.Tasks;

import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

/**
 * Enables the Play Services authenticator for managed Google Play (work) accounts in this user.
 * Only a device or profile owner may enable it.
 */
class WorkAccountAuthenticatorEnabler {
    /**
     * Upper bound for Tasks.await. Once it passes, the TimeoutException path reports failure
     * instead of blocking the worker thread without end.
     */
    private static final long enableTimeoutSeconds = 30;

    private final Context context;
    private final DeviceStateHelper deviceState;
    private final AuthenticatorHelper authenticatorHelper;

    WorkAccountAuthenticatorEnabler(Context context, ComponentName adminComponent,
            DeviceStateHelper deviceState, AuthenticatorHelper authenticatorHelper) {
        this.context = context;
        this.deviceState = deviceState;
        this.authenticatorHelper = authenticatorHelper;
    }

    /**
     * Blocks until Play Services has answered, so it must not run on the main thread.
     * @return {@code null} when the authenticator is enabled, else the error code.
     */
    @WorkerThread
    EnsureErrorCode enable() {
        // This check comes before the ownership check, so a caller that is not an owner still gets
        // success when the authenticator is already present.
        if (authenticatorHelper.hasAuthenticator(GoogleAuthUtil.WORK_ACCOUNT_TYPE)) {
            Log.i("dpcsupport", "Work account authenticator already enabled.");
            return null;
        }

        if (!deviceState.isDeviceOwner() && !deviceState.isProfileOwner()) {
            Log.e("dpcsupport", "Must be device or profile owner to enable work accounts.");
            return EnsureErrorCode.WORK_ACCOUNT_AUTHENTICATOR_NOT_ENABLED;
        }

        // Tasks.await blocks the calling thread. A task that fails surfaces here as an
        // ExecutionException.
        try {
            Tasks.await(WorkAccount.getClient(context).setWorkAuthenticatorEnabled(true),
                    enableTimeoutSeconds, TimeUnit.SECONDS);
        } catch (ExecutionException | TimeoutException e) {
            Log.e("dpcsupport", "Failed to enable work account authenticator.", e);
            return EnsureErrorCode.WORK_ACCOUNT_AUTHENTICATOR_NOT_ENABLED;
        } catch (InterruptedException e) {
            // Catching InterruptedException clears the thread's interrupt flag, so it is set again
            // for code further up the thread to see.
            Thread.currentThread().interrupt();
            Log.e("dpcsupport", "Interrupted enabling work account authenticator.", e);
            return EnsureErrorCode.WORK_ACCOUNT_AUTHENTICATOR_NOT_ENABLED;
        }

        // A task that completes without error is not taken as enough; the registered
        // authenticators are checked again.
        if (!authenticatorHelper.hasAuthenticator(GoogleAuthUtil.WORK_ACCOUNT_TYPE)) {
            Log.e("dpcsupport", "Work account authenticator still missing after enabling.");
            return EnsureErrorCode.WORK_ACCOUNT_AUTHENTICATOR_NOT_ENABLED;
        }

        Log.i("dpcsupport", "Work account authenticator enabled.");
        return null;
    }
}
