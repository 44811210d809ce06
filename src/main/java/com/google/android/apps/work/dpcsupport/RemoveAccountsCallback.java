package com.google.android.apps.work.dpcsupport;

/**
 * Receives the outcome of removeAllAccounts: exactly one onSuccess or onError.
 */
public abstract class RemoveAccountsCallback {

  public enum RemoveAccountsErrorCode {
    /** An unexpected exception ended the worker thread. */
    EXCEPTION_REMOVING_ACCOUNT,
    FAILED_TO_REMOVE_ACCOUNT
  }

  public abstract void onSuccess();

  public abstract void onError(RemoveAccountsErrorCode errorCode);
}
