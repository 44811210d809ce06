/*
 * Runnable that reports EXCEPTION_REMOVING_ACCOUNT to the callback held by the given error
 * handler, on whatever thread runs it.
 */
package com.google.android.apps.work.dpcsupport;

class RemoveAccountsErrorRunnable implements Runnable {
  final RemoveAccountsErrorHandler errorHandler;

  RemoveAccountsErrorRunnable(RemoveAccountsErrorHandler errorHandler) {
    this.errorHandler = errorHandler;
  }

  @Override
  public void run() {
    errorHandler.callback.onError(
        RemoveAccountsCallback.RemoveAccountsErrorCode.EXCEPTION_REMOVING_ACCOUNT);
  }
}
