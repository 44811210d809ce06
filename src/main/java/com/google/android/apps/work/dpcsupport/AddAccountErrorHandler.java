package com.google.android.apps.work.dpcsupport;

import android.os.Handler;
import android.util.Log;

/**
 * Turns a crash of the add-account worker thread into an error, posted so that onError runs on the
 * caller's handler thread.
 */
class AddAccountErrorHandler implements Thread.UncaughtExceptionHandler {
  private static final String TAG = "dpcsupport";

  final Handler handler;
  final AddAccountCallback callback;

  AddAccountErrorHandler(
      DpcSupportManager dpcSupportManager, Handler handler, AddAccountCallback callback) {
    this.handler = handler;
    this.callback = callback;
  }

  @Override
  public void uncaughtException(Thread thread, Throwable ex) {
    Log.e(TAG, "Failed to add account. ", ex);
    handler.post(new AddAccountErrorRunnable(this));
  }
}
