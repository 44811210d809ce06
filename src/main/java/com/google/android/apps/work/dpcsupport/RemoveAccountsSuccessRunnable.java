/*
 * Runnable that calls onSuccess on the forwarder's wrapped remove-accounts callback, on the thread
 * that runs it.
 */
package com.google.android.apps.work.dpcsupport;

class RemoveAccountsSuccessRunnable implements Runnable {
  final RemoveAccountsCallbackForwarder forwarder;

  RemoveAccountsSuccessRunnable(RemoveAccountsCallbackForwarder forwarder) {
    this.forwarder = forwarder;
  }

  @Override
  public void run() {
    forwarder.callback.onSuccess();
  }
}
