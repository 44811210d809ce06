/*
 * Relays remove-accounts success and error calls to the wrapped callback by posting one runnable
 * per call to the given handler, so the callback runs on that handler's thread.
 */
package com.google.android.apps.work.dpcsupport;

import android.os.Handler;

class RemoveAccountsCallbackForwarder extends RemoveAccountsCallback {
  final Handler handler;
  final RemoveAccountsCallback callback;

  RemoveAccountsCallbackForwarder(
      DpcSupportManager dpcSupportManager, Handler handler,
          RemoveAccountsCallback callback) {
    this.handler = handler;
    this.callback = callback;
  }

  @Override
  public void onSuccess() {
    handler.post(new RemoveAccountsSuccessRunnable(this));
  }

  @Override
  public void onError(RemoveAccountsErrorCode errorCode) {
    handler.post(new RemoveAccountsFailureRunnable(this, errorCode));
  }
}
