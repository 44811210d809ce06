package com.google.android.apps.work.dpcsupport;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.Context;
import android.support.annotation.WorkerThread;
import android.util.Log;

import com.google.android.gms.auth.GoogleAuthUtil;
import com.google.android.gms.auth.account.WorkAccount;
import com.google.android.gms.tasks.Tasks;

import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

/**
 * Removes every managed Google Play (work) account from this user.
 */
class AccountRemover {
  private static final String TAG = "dpcsupport";
  private static final long REMOVE_ACCOUNT_TIMEOUT_SECONDS = 30;

  private final Context context;

  AccountRemover(Context context) {
    this.context = context;
  }

  /**
   * Removes the accounts one by one; the first one that cannot be removed ends the call with
   * onError. With no work accounts, onSuccess is reported at once.
   */
  @WorkerThread
  void removeAccounts(RemoveAccountsCallback callback) {
    for (Account account :
        AccountManager.get(context).getAccountsByType(GoogleAuthUtil.WORK_ACCOUNT_TYPE)) {
      Log.i(TAG, "Removing work account: " + account.name);
      try {
        Tasks.await(WorkAccount.getClient(context).removeWorkAccount(account),
            REMOVE_ACCOUNT_TIMEOUT_SECONDS, TimeUnit.SECONDS);
      } catch (ExecutionException | TimeoutException e) {
        Log.e(TAG, "Failed to remove work account: " + account.name, e);
        callback.onError(RemoveAccountsCallback.RemoveAccountsErrorCode.FAILED_TO_REMOVE_ACCOUNT);
        return;
      } catch (InterruptedException e) {
        Thread.currentThread().interrupt();
        Log.e(TAG, "Interrupted removing work account: " + account.name, e);
        callback.onError(RemoveAccountsCallback.RemoveAccountsErrorCode.FAILED_TO_REMOVE_ACCOUNT);
        return;
      }
    }

    callback.onSuccess();
  }
}
