package com.google.android.apps.work.dpcsupport;

import android.accounts.Account;
import android.content.ComponentName;
import android.content.Context;
import android.support.annotation.WorkerThread;
import android.util.Log;

import com.google.android.gms.auth.account.WorkAccount;
import com.google.android.gms.tasks.Tasks;

import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

/**
 * Adds a managed Google Play (work) account from the auth code the EMM server issued for it.
 */
class AccountAdder {
  private static final String TAG = "dpcsupport";
  private static final long ADD_ACCOUNT_TIMEOUT_SECONDS = 120;

  private final Context context;
  private final ComponentName adminComponent;

  AccountAdder(Context context, ComponentName adminComponent) {
    this.context = context;
    this.adminComponent = adminComponent;
  }

  /**
   * Blocks this worker thread until Play Services has added the account; reports exactly one
   * onSuccess or onError.
   */
  @WorkerThread
  void addAccount(String authCode, AddAccountCallback callback) {
    // The work authenticator must be enabled before Play Services can add the account.
    WorkAccountAuthenticatorEnabler enabler = new WorkAccountAuthenticatorEnabler(context,
        adminComponent, new DeviceStateHelper(context), new AuthenticatorHelper(context));
    if (enabler.enable() != null) {
      callback.onError(
          AddAccountCallback.AddAccountErrorCode.WORK_ACCOUNT_AUTHENTICATOR_NOT_ENABLED);
      return;
    }

    Account account;
    try {
      account = Tasks.await(WorkAccount.getClient(context).addWorkAccount(authCode),
          ADD_ACCOUNT_TIMEOUT_SECONDS, TimeUnit.SECONDS);
    } catch (ExecutionException e) {
      Log.e(TAG, "Failed to add work account.", e);
      callback.onError(AddAccountCallback.AddAccountErrorCode.FAILED_TO_ADD_ACCOUNT);
      return;
    } catch (TimeoutException e) {
      Log.e(TAG, "Timeout adding work account.", e);
      callback.onError(AddAccountCallback.AddAccountErrorCode.TIMEOUT_ADDING_ACCOUNT);
      return;
    } catch (InterruptedException e) {
      Thread.currentThread().interrupt();
      Log.e(TAG, "Interrupted adding work account.", e);
      callback.onError(AddAccountCallback.AddAccountErrorCode.FAILED_TO_ADD_ACCOUNT);
      return;
    }

    Log.i(TAG, "Added work account: " + account.name);
    // The auth code is the credential the account was added with.
    callback.onSuccess(account, authCode);
  }
}
