package com.google.android.apps.work.dpcsupport;

import android.annotation.TargetApi;
import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.os.Messenger;

/**
 * Bound by the Play Store to send managed configurations. Each message is handled by
 * ManagedConfigurationsProxyHandler on the main thread. Requires API 21.
 */
@TargetApi(21)
public class ManagedConfigurationsProxy extends Service {
  private Messenger messenger;

  @Override
  public void onCreate() {
    super.onCreate();
    messenger = new Messenger(new ManagedConfigurationsProxyHandler(this));
  }

  @Override
  public IBinder onBind(Intent intent) {
    return messenger.getBinder();
  }
}
