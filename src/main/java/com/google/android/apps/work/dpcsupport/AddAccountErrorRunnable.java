/*
 * Runnable that reports EXCEPTION_ADDING_ACCOUNT to the callback held by the given error handler,
 * on whatever thread runs it.
 */
package com.google.android.apps.work.dpcsupport;

class AddAccountErrorRunnable implements Runnable {
  final AddAccountErrorHandler errorHandler;

  AddAccountErrorRunnable(AddAccountErrorHandler errorHandler) {
    this.errorHandler = errorHandler;
  }

  @Override
  public void run() {
    errorHandler.callback.onError(AddAccountCallback.AddAccountErrorCode.EXCEPTION_ADDING_ACCOUNT);
  }
}
