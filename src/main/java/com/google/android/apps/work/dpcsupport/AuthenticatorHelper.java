package com.google.android.apps.work.dpcsupport;

import android.content.Context;
import android.support.annotation.WorkerThread;

/**
 * Looks up the account authenticators installed for this user.
 */
class AuthenticatorHelper {
  private final Context context;

  AuthenticatorHelper(Context context) {
    this.context = context;
  }

  /** True when an enabled authenticator service declares the given account type. */
  @WorkerThread
  boolean hasAuthenticator(String accountType) {
    for (String type : new AuthenticatorTypeLoader().getAuthenticatorTypes(context)) {
      if (accountType.equals(type)) {
        return true;
      }
    }
    return false;
  }
}
