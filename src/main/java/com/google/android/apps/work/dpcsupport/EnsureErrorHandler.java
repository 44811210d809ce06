/*
 * Uncaught-exception handler for the ensure worker thread. It logs the throwable and posts a
 * runnable that reports EXCEPTION to the wrapped callback on the given handler; the throwable
 * itself is not passed on.
 */
package com.google.android.apps.work.dpcsupport;

import android.os.Handler;
import android.util.Log;

class EnsureErrorHandler implements Thread.UncaughtExceptionHandler {
  private static final String TAG = "dpcsupport";

  final Handler handler;
  final EnsureCallback callback;

  EnsureErrorHandler(DpcSupportManager dpcSupportManager, Handler handler, EnsureCallback callback) {
    this.handler = handler;
    this.callback = callback;
  }

  @Override
  public void uncaughtException(Thread thread, Throwable ex) {
    Log.e(TAG, "Failed to ensure working environment. ", ex);
    handler.post(new EnsureErrorPoster(this));
  }
}
