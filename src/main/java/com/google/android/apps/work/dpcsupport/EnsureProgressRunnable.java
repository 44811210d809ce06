/*
 * Runnable that delivers one progress value, fixed when it is posted, to the forwarder's wrapped
 * ensure callback.
 */
package com.google.android.apps.work.dpcsupport;

class EnsureProgressRunnable implements Runnable {
  final EnsureCallbackForwarder forwarder;
  final float progress;

  EnsureProgressRunnable(EnsureCallbackForwarder forwarder, float progress) {
    this.forwarder = forwarder;
    this.progress = progress;
  }

  @Override
  public void run() {
    forwarder.callback.onProgress(progress);
  }
}
