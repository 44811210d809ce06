/*
 * Makes sure the device has completed checkin, judged by a non-empty android_id value read from
 * the Google services content provider. ensureCheckin reports success at once, on the calling
 * thread, when the id is already there. Otherwise it waits for the checkin-complete broadcast or a
 * two-minute timeout, whichever comes first, and then reads the id again to choose between success
 * and an error code. Results on the waiting path arrive on the given handler's thread.
 */
package com.google.android.apps.work.dpcsupport;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.net.Uri;
import android.os.Handler;
import android.support.annotation.VisibleForTesting;
import android.text.TextUtils;
import android.util.Log;

import java.util.concurrent.TimeUnit;

/** Ensures device has checked in. */
class CheckinHelper {
  private static final String TAG = "dpcsupport";
  private static final Uri GSERVICES_URI =
      Uri.parse("content://com.google.android.gsf.gservices");
  private static final IntentFilter CHECKIN_FILTER =
      new IntentFilter("com.google.android.checkin.CHECKIN_COMPLETE");

  @VisibleForTesting static final long CHECKIN_TIMEOUT_MILLIS = TimeUnit.MINUTES.toMillis(2);

  private final Context context;
  private final Handler handler;

  CheckinHelper(Context context, Handler handler) {
    this.context = context;
    this.handler = handler;
  }

  /**
   * Passes "android_id" as the only selection argument. The id counts as present only if the first
   * row has at least two columns and the second is non-empty. A null cursor, no rows or a
   * NumberFormatException all give false, and the cursor is closed on every path.
   */
  private boolean hasAndroidId() {
    String[] selectionArgs = {"android_id"};
    Cursor cursor = null;
    try {
      cursor =
          context
              .getContentResolver()
              .query(GSERVICES_URI, null, null, selectionArgs, null);
      if (cursor != null) {
        if (cursor.moveToFirst() && cursor.getColumnCount() >= 2) {
          return !TextUtils.isEmpty(cursor.getString(1));
        }
      }
    } catch (NumberFormatException e) {
      Log.e(TAG, "Exception parsing android id.", e);
    } finally {
      if (cursor != null) {
        cursor.close();
      }
    }
    return false;
  }

  void ensureCheckin(final EnsureCallback callback) {
    // This early success runs on the caller's thread, and no receiver is registered.
    if (hasAndroidId()) {
      Log.i(TAG, "Device has already done checkin.");
      callback.onSuccess();
      return;
    }

    Log.i(TAG, "Ensuring checkin is complete.");

    new TimeoutBroadcastWaiter(context, handler, CHECKIN_FILTER, CHECKIN_TIMEOUT_MILLIS) {

      @Override
      void onTimeout() {
        // Rechecks the id so that a checkin which finished without its broadcast arriving in time
        // still counts as success.
        if (hasAndroidId()) {
          Log.w(TAG, "Checkin completed after timeout.");
          callback.onSuccess();
        } else {
          Log.e(TAG, "Timeout waiting for checkin.");
          callback.onError(EnsureCallback.EnsureErrorCode.CHECKIN_TIMEOUT);
        }
      }

      @Override
      void onCheckinComplete(Intent intent) {
        if (hasAndroidId()) {
          Log.i(TAG, "Checkin completed successfully.");
          callback.onSuccess();
        } else {
          Log.e(TAG, "Checkin complete but no android id found.");
          callback.onError(
              EnsureCallback.EnsureErrorCode.CHECKIN_COMPLETE_BUT_NO_ANDROID_ID_FOUND);
        }
      }
    }.start();
  }
}
