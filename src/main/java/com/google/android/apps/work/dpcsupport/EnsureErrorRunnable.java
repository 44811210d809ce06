/*
 * Runnable that delivers one error code, fixed when it is posted, to the forwarder's wrapped
 * ensure callback on the thread that runs it.
 */
package com.google.android.apps.work.dpcsupport;

class EnsureErrorRunnable implements Runnable {
  final EnsureCallbackForwarder forwarder;
  final EnsureCallback.EnsureErrorCode error;

  EnsureErrorRunnable(EnsureCallbackForwarder forwarder, EnsureCallback.EnsureErrorCode error) {
    this.forwarder = forwarder;
    this.error = error;
  }

  @Override
  public void run() {
    forwarder.callback.onError(error);
  }
}
