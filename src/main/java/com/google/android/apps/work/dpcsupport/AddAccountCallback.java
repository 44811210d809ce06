package com.google.android.apps.work.dpcsupport;

import android.accounts.Account;

/**
 * Receives the outcome of addAccount: exactly one onSuccess or onError.
 */
public abstract class AddAccountCallback {

  public enum AddAccountErrorCode {
    /** An unexpected exception ended the worker thread. */
    EXCEPTION_ADDING_ACCOUNT,
    WORK_ACCOUNT_AUTHENTICATOR_NOT_ENABLED,
    FAILED_TO_ADD_ACCOUNT,
    TIMEOUT_ADDING_ACCOUNT
  }

  /**
   * @param account The managed Google Play account that was added.
   * @param password The credential the account was added with.
   */
  public abstract void onSuccess(Account account, String password);

  public abstract void onError(AddAccountErrorCode errorCode);
}
