/*
 * Keeps a first-account state integer in the default shared preferences and sends a local
 * broadcast for every nonzero value, which receivers in the same process can observe.
 */
package com.pelvatix.mdm;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

public class FirstAccountStore {
    private Context context;
    private SharedPreferences preferences;

    public FirstAccountStore(Context context) {
        this.preferences = PreferenceManager.getDefaultSharedPreferences(context);
        this.context = context.getApplicationContext();
        // The stored value is dropped on each construction, so a new store reads 0 until a value
        // is set again.
        if (preferences.contains("first_account_state")) {
            preferences.edit().remove("first_account_state").apply();
        }
    }

    public int getFirstAccountState() {
        return preferences.getInt("first_account_state", 0);
    }

    public void setFirstAccountState(int value) {
        preferences.edit().putInt("first_account_state", value).apply();
        // Zero is stored without a broadcast; apply writes to disk asynchronously, but
        // getFirstAccountState sees the new value at once.
        if (value != 0) {
            LocalBroadcastManager.getInstance(this.context).sendBroadcast(new Intent("com.pelvatix.mdm.FIRST_ACCOUNT_READY_PROCESSED"));
        }
    }

}
