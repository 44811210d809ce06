/*
 * Runnable that calls onSuccess on the forwarder's wrapped ensure callback, on the thread that
 * runs it.
 */
package com.google.android.apps.work.dpcsupport;

class EnsureSuccessRunnable implements Runnable {
  final EnsureCallbackForwarder forwarder;

  EnsureSuccessRunnable(EnsureCallbackForwarder forwarder) {
    this.forwarder = forwarder;
  }

  @Override
  public void run() {
    forwarder.callback.onSuccess();
  }
}
