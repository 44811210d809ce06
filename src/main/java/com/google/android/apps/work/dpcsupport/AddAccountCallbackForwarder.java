/*
 * Relays add-account results to the wrapped callback by posting one runnable per result onto the
 * given handler, so the callback runs on that handler's thread, not on the thread that reported
 * the result.
 */
package com.google.android.apps.work.dpcsupport;

import android.accounts.Account;
import android.os.Handler;

class AddAccountCallbackForwarder extends AddAccountCallback {
  final Handler handler;
  final AddAccountCallback callback;

  AddAccountCallbackForwarder(
      DpcSupportManager dpcSupportManager, Handler handler, AddAccountCallback callback) {
    this.handler = handler;
    this.callback = callback;
  }

  @Override
  public void onSuccess(Account account, String password) {
    handler.post(new AddAccountSuccessRunnable(this, account, password));
  }

  @Override
  public void onError(AddAccountErrorCode errorCode) {
    handler.post(new AddAccountFailureRunnable(this, errorCode));
  }
}
