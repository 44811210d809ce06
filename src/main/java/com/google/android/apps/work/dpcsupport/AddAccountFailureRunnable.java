/*
 * Runnable that carries one error code, fixed when the forwarder posts it, and hands it to the
 * forwarder's wrapped callback when run.
 */
package com.google.android.apps.work.dpcsupport;

class AddAccountFailureRunnable implements Runnable {
  final AddAccountCallbackForwarder forwarder;
  final AddAccountCallback.AddAccountErrorCode error;

  AddAccountFailureRunnable(
      AddAccountCallbackForwarder forwarder, AddAccountCallback.AddAccountErrorCode error) {
    this.forwarder = forwarder;
    this.error = error;
  }

  @Override
  public void run() {
    forwarder.callback.onError(error);
  }
}
