/*
 * Uncaught-exception handler for the account-removal worker thread. It logs the throwable, then
 * posts a runnable that reports EXCEPTION_REMOVING_ACCOUNT to the wrapped callback on the given
 * handler, so a crash still produces an error callback.
 */
package com.google.android.apps.work.dpcsupport;

import android.os.Handler;
import android.util.Log;

class RemoveAccountsErrorHandler implements Thread.UncaughtExceptionHandler {
  private static final String TAG = "dpcsupport";

  final Handler handler;
  final RemoveAccountsCallback callback;

  RemoveAccountsErrorHandler(
      DpcSupportManager dpcSupportManager,
      Handler handler,
      RemoveAccountsCallback callback) {
    this.handler = handler;
    this.callback = callback;
  }

  @Override
  public void uncaughtException(Thread thread, Throwable ex) {
    Log.e(TAG, "Failed to remove accounts. ", ex);
    handler.post(new RemoveAccountsErrorRunnable(this));
  }
}
