/*
 * Runnable that carries one removal error code, fixed when the forwarder posts it, and hands it to
 * the forwarder's wrapped callback when run.
 */
package com.google.android.apps.work.dpcsupport;

class RemoveAccountsFailureRunnable implements Runnable {
  final RemoveAccountsCallbackForwarder forwarder;
  final RemoveAccountsCallback.RemoveAccountsErrorCode error;

  RemoveAccountsFailureRunnable(
      RemoveAccountsCallbackForwarder forwarder,
      RemoveAccountsCallback.RemoveAccountsErrorCode error) {
    this.forwarder = forwarder;
    this.error = error;
  }

  @Override
  public void run() {
    forwarder.callback.onError(error);
  }
}
