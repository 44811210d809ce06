/*
 * Public entry point that runs each of three tasks on its own new worker thread and returns
 * results on the main thread. Each public method builds a main-looper handler and passes it to a
 * private overload. That overload creates a HandlerThread, installs an uncaught-exception handler
 * that turns a crash on the worker into an error callback, and wraps the caller's callback in a
 * forwarder that posts to the main handler. It then starts the thread and posts the task to it.
 * The add-account and remove-accounts methods first check the linked Play Services client library
 * version.
 */
package com.google.android.apps.work.dpcsupport;

import android.content.ComponentName;
import android.content.Context;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.util.Log;

import com.google.android.gms.common.GoogleApiAvailability;

public class DpcSupportManager {
  private static final String TAG = "dpcsupport";
  /**
   * Compared with GoogleApiAvailability.GOOGLE_PLAY_SERVICES_VERSION_CODE, the version of the
   * linked client library; a lower value makes the account methods throw.
   */
  static final int MIN_PLAY_SERVICES_VERSION = 11200000;

  private final Context context;
  private final ComponentName adminComponent;

  public DpcSupportManager(Context context, ComponentName adminComponent) {
    // Only the application context is kept, so the worker tasks hold no reference to a
    // shorter-lived context such as an Activity.
    this.context = context.getApplicationContext();
    this.adminComponent = adminComponent;

    Log.i(TAG, "Version: 20180112");
  }

  private void checkPlayServicesVersion() {
    if (GoogleApiAvailability.GOOGLE_PLAY_SERVICES_VERSION_CODE < MIN_PLAY_SERVICES_VERSION) {
      throw new RuntimeException("Please update Google Play Services client library to 11.4.0");
    }
  }

  private void ensureWorkingEnvironment(
      final EnsureCallback externalCallback, final Handler externalHandler) {
    HandlerThread workerThread = new HandlerThread("ensureWorkingEnvironment-Handler");
    // Set before start, so an exception thrown on this thread by the posted task becomes an error
    // callback and does not go to the default handler.
    workerThread.setUncaughtExceptionHandler(
        new EnsureErrorHandler(this, externalHandler, externalCallback));

    final EnsureCallback forwarder =
        new EnsureCallbackForwarder(this, externalHandler, externalCallback);

    // The thread must be started first, because getLooper waits for the looper that the running
    // thread creates.
    workerThread.start();
    Handler workerHandler = new Handler(workerThread.getLooper());

    workerHandler.post(
        new Runnable() {
          @Override
          public void run() {
            PlayProvisioner playProvisioner =
                new PlayProvisioner(context, adminComponent, workerHandler, true);
            playProvisioner.provision(forwarder);
          }
        });
  }

  private void removeAllAccounts(
      final RemoveAccountsCallback externalCallback, final Handler externalHandler) {
    HandlerThread workerThread = new HandlerThread("removeAllAndroidForWorkAccounts-Handler");
    workerThread.setUncaughtExceptionHandler(
        new RemoveAccountsErrorHandler(this, externalHandler, externalCallback));

    final RemoveAccountsCallback forwarder =
        new RemoveAccountsCallbackForwarder(this, externalHandler, externalCallback);

    workerThread.start();
    Handler workerHandler = new Handler(workerThread.getLooper());
    workerHandler.post(
        new Runnable() {

          @Override
          public void run() {
            AccountRemover accountRemover = new AccountRemover(context);
            accountRemover.removeAccounts(forwarder);
          }
        });
  }

  private void addAccount(
      final String authCode, final AddAccountCallback externalCallback, Handler externalHandler) {
    HandlerThread workerThread = new HandlerThread("addAndroidForWorkAccount-Handler");
    workerThread.setUncaughtExceptionHandler(
        new AddAccountErrorHandler(this, externalHandler, externalCallback));
    final AddAccountCallback forwarder =
        new AddAccountCallbackForwarder(this, externalHandler, externalCallback);
    workerThread.start();
    Handler workerHandler = new Handler(workerThread.getLooper());
    workerHandler.post(
        new Runnable() {

          @Override
          public void run() {
            AccountAdder accountAdder = new AccountAdder(context, adminComponent);
            accountAdder.addAccount(authCode, forwarder);
          }
        });
  }

  public void ensureWorkingEnvironment(EnsureCallback callback) {
    // Unlike the two account methods, this one does not check the client library version.
    ensureWorkingEnvironment(callback, new Handler(Looper.getMainLooper()));
  }

  public void removeAllAccounts(RemoveAccountsCallback callback) {
    // Throws RuntimeException on the caller's thread when the library is too old, before any
    // worker thread or callback exists.
    checkPlayServicesVersion();
    removeAllAccounts(callback, new Handler(Looper.getMainLooper()));
  }

  public void addAccount(String authCode, AddAccountCallback callback) {
    checkPlayServicesVersion();
    addAccount(authCode, callback, new Handler(Looper.getMainLooper()));
  }
}
