/*
 * Relays ensure-environment success, progress and error calls to the wrapped callback by posting
 * one runnable per call to the given handler, so all three arrive on that handler's thread in the
 * order they were posted.
 */
package com.google.android.apps.work.dpcsupport;

import android.os.Handler;

class EnsureCallbackForwarder extends EnsureCallback {
  final Handler handler;
  final EnsureCallback callback;

  EnsureCallbackForwarder(
      DpcSupportManager dpcSupportManager, Handler handler, EnsureCallback callback) {
    this.handler = handler;
    this.callback = callback;
  }

  @Override
  public void onSuccess() {
    handler.post(new EnsureSuccessRunnable(this));
  }

  @Override
  public void onProgress(float progress) {
    handler.post(new EnsureProgressRunnable(this, progress));
  }

  @Override
  public void onError(EnsureErrorCode errorCode) {
    handler.post(new EnsureErrorRunnable(this, errorCode));
  }
}
