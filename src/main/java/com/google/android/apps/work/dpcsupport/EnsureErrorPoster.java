/*
 * Runnable that reports EnsureErrorCode.EXCEPTION to the callback held by the given error handler
 * when run.
 */
package com.google.android.apps.work.dpcsupport;

class EnsureErrorPoster implements Runnable {
  final EnsureErrorHandler errorHandler;

  EnsureErrorPoster(EnsureErrorHandler errorHandler) {
    this.errorHandler = errorHandler;
  }

  @Override
  public void run() {
    errorHandler.callback.onError(EnsureCallback.EnsureErrorCode.EXCEPTION);
  }
}
