package com.google.android.apps.work.dpcsupport;

/**
 * Receives the outcome of ensureWorkingEnvironment: any number of onProgress calls, then exactly
 * one onSuccess or onError.
 */
public abstract class EnsureCallback {

  public enum EnsureErrorCode {
    /** An unexpected exception ended the worker thread. */
    EXCEPTION,
    /** Setup still running, a required permission missing in the manifest, or an old gms client. */
    FAILED_PRECONDITION,
    PLAY_STORE_NOT_FOUND,
    PLAY_STORE_OUTDATED,
    PLAY_STORE_DOWNLOAD_FAILED,
    PLAY_STORE_INSTALL_FAILED,
    PLAY_SERVICES_NOT_FOUND,
    PLAY_SERVICES_OUTDATED,
    PLAY_SERVICES_INSTALL_FAILED,
    PLAY_SERVICES_UPDATE_TIMEOUT,
    CHECKIN_TIMEOUT,
    CHECKIN_COMPLETE_BUT_NO_ANDROID_ID_FOUND,
    FAILED_TO_REMOVE_ENROLLER_ACCOUNT,
    WORK_ACCOUNT_AUTHENTICATOR_NOT_ENABLED
  }

  public abstract void onSuccess();

  /** Progress between 0 and 1. Callers that do not show progress need not override this. */
  public void onProgress(float progress) {}

  public abstract void onError(EnsureErrorCode errorCode);
}
