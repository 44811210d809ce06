package com.google.android.apps.work.dpcsupport;

import android.accounts.Account;

/**
 * Delivers onSuccess with the added account on the thread that runs it, normally the caller's
 * handler.
 */
class AddAccountSuccessRunnable implements Runnable {
  final AddAccountCallbackForwarder forwarder;
  final Account account;
  final String password;

  AddAccountSuccessRunnable(
      AddAccountCallbackForwarder forwarder, Account account, String password) {
    this.forwarder = forwarder;
    this.account = account;
    this.password = password;
  }

  @Override
  public void run() {
    forwarder.callback.onSuccess(account, password);
  }
}
