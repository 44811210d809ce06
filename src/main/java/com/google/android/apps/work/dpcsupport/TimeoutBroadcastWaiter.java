/*
 * Waits for whichever comes first: a broadcast matching the filter, or the end of the timeout.
 * Both paths post to the same handler and go through finishOnce, whose finished flag lets only the
 * first event through. start must be called to register the receiver and schedule the timeout.
 */
package com.google.android.apps.work.dpcsupport;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Handler;

/**
 * Waits for a specific broadcast and runs a callback when received. If it doesn't receive the
 * Broadcast within a certain timeout, it will run a callback aswell.
 */
abstract class TimeoutBroadcastWaiter {
  private final Context context;
  private final Handler handler;
  private final IntentFilter intentFilter;
  private final long timeoutMillis;

  private BroadcastReceiver receiver;
  private boolean finished;

  TimeoutBroadcastWaiter(
      Context context, Handler handler, IntentFilter intentFilter, long timeoutMillis) {
    this.context = context;
    this.handler = handler;
    this.intentFilter = intentFilter;
    this.timeoutMillis = timeoutMillis;
    receiver =
        new BroadcastReceiver() {
          @Override
          public void onReceive(Context context, final Intent intent) {
            // Acts only on intents whose action is in the filter. It posts instead of finishing
            // here, so completion runs on the handler's thread, just as the timeout does.
            if (intentFilter.hasAction(intent.getAction())) {
              handler.post(
                  new Runnable() {
                    @Override
                    public void run() {
                      finishOnce(/* timeout= */ false, intent);
                    }
                  });
            }
          }
        };
    finished = false;
  }

  private synchronized void finishOnce(boolean timeout, Intent intent) {
    if (!finished) {
      finished = true;
      // The receiver is unregistered before the subclass callback runs, so later broadcasts are
      // ignored even while that callback is still working.
      unregisterReceiver();
      if (timeout) {
        onTimeout();
      } else {
        onCheckinComplete(intent);
      }
    }
  }

  private void unregisterReceiver() {
    if (receiver != null) {
      context.unregisterReceiver(receiver);
      receiver = null;
    }
  }

  abstract void onTimeout();
  abstract void onCheckinComplete(Intent intent);

  void start() {
    context.registerReceiver(receiver, intentFilter);
    // This delayed runnable is not cancelled when the broadcast arrives first; finishOnce then
    // ignores it because finished is already true.
    handler.postDelayed(
        new Runnable() {
          @Override
          public void run() {
            finishOnce(/* timeout= */ true, null);
          }
        },
        timeoutMillis);
  }
}
