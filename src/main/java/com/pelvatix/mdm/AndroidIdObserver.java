/*
 * Reacts to a content change by reading the device's Android ID and, once it is neither null nor
 * "0", logging it and starting a worker thread that either runs background tasks or, before
 * initialization, creates a missing encryption key. The observer then unregisters itself, so this
 * work happens at most once per registration.
 */
package com.pelvatix.mdm;

import android.content.Context;
import android.database.ContentObserver;
import android.net.Uri;
import android.os.Handler;
import android.text.TextUtils;
import android.util.Log;
import com.pelvatix.common.BackgroundTasks;
import com.pelvatix.common.Logger;

class AndroidIdObserver extends ContentObserver {
	private String logTag = "AndroidIDObserver";

	public AndroidIdObserver(Handler handler, Context context) {
		super(handler);

	}

	@Override
	public void onChange(boolean selfChange, Uri uri) {
		String deviceId = MdmRuntime.getDevice().getAndroidId();
		if ((deviceId != null) && (deviceId.compareTo("0") != 0)) {

			MdmRuntime.getLogger().log(logTag,
					Logger.LogLevel.Verbose,
					"Received Device ID: " + deviceId);

			new Thread() {
				@Override
				public void run() {
					try {
						if (BackgroundTasks.isRunning()) {
							// Waits two minutes once if tasks are busy; it does not recheck before
							// continuing.
							Thread.sleep(120000L);
						}
						if (MdmRuntime.getSettings().HasInitialized.getValue().booleanValue()) {
							BackgroundTasks.run(true);
						} else if (TextUtils.isEmpty(MdmRuntime.getSettings().EncryptionKey.getValue())) {
							MdmRuntime.getDevice().initializeEncryptionKey();
						}
					} catch (Exception ex) {
						Log.e(logTag, "onChange - new thread", ex);
					}
				}
			}.start();

			// Unregister the observer only if android id is set.
			MdmRuntime.appContext.getContentResolver().unregisterContentObserver(this);

		}
	}
}
