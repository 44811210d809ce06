package com.google.android.apps.work.dpcsupport;

import android.app.DownloadManager;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.os.Handler;
import android.os.ParcelFileDescriptor;
import android.os.SystemClock;
import android.util.Log;

import com.google.android.apps.work.dpcsupport.EnsureCallback.EnsureErrorCode;

import java.io.FileNotFoundException;
import java.io.InputStream;
import java.util.concurrent.TimeUnit;

/**
 * Downloads the Play Store APK through the DownloadManager, without a notification. The address
 * of the APK is read from the admin app's application meta-data {@link #PLAY_STORE_URL_META_DATA}.
 */
class PlayStoreDownloader {
    static final String PLAY_STORE_URL_META_DATA =
            "com.google.android.apps.work.dpcsupport.PLAY_STORE_URL";

    private static final long pollIntervalMillis = TimeUnit.SECONDS.toMillis(1);
    private static final long downloadTimeoutMillis = TimeUnit.MINUTES.toMillis(10);

    /**
     * Receives any number of onProgress calls, then exactly one onError or onDownloadComplete.
     */
    interface DownloadCallback {
        /** Progress between 0 and 1. */
        void onProgress(float progress);

        void onError(EnsureErrorCode errorCode);

        /** The stream holds the APK; whoever reads it closes it. */
        void onDownloadComplete(InputStream playStoreStream);
    }

    private final Context context;
    private final Handler handler;
    private final DownloadManager downloadManager;
    private DownloadCallback callback;
    private long downloadId;
    private long deadline;

    /**
     * Creates a {@code PlayStoreDownloader}.
     * @param context The {@code Context} in which this instance is running.
     * @param handler The {@code Handler} on whose thread the download is watched and the
     * callback is run.
     */
    PlayStoreDownloader(Context context, Handler handler) {
        this.context = context;
        this.handler = handler;
        this.downloadManager = (DownloadManager) context.getSystemService(Context.DOWNLOAD_SERVICE);
    }

    private String getPlayStoreUrl() {
        try {
            ApplicationInfo applicationInfo = context.getPackageManager().getApplicationInfo(
                    context.getPackageName(), PackageManager.GET_META_DATA);
            return applicationInfo.metaData != null
                    ? applicationInfo.metaData.getString(PLAY_STORE_URL_META_DATA) : null;
        } catch (PackageManager.NameNotFoundException e) {
            return null;
        }
    }

    /**
     * Starts the download.
     * @param callback The {@code DownloadCallback} that receives progress and the result.
     */
    void download(DownloadCallback callback) {
        this.callback = callback;

        String url = getPlayStoreUrl();
        if (url == null) {
            Log.e("dpcsupport", "No Play Store download address in meta-data "
                    + PLAY_STORE_URL_META_DATA);
            callback.onError(EnsureErrorCode.PLAY_STORE_DOWNLOAD_FAILED);
            return;
        }

        DownloadManager.Request request = new DownloadManager.Request(Uri.parse(url))
                .setNotificationVisibility(DownloadManager.Request.VISIBILITY_HIDDEN);
        downloadId = downloadManager.enqueue(request);
        deadline = SystemClock.uptimeMillis() + downloadTimeoutMillis;

        handler.post(new Runnable() {
            @Override
            public void run() {
                checkDownload();
            }
        });
    }

    private void failDownload(String message) {
        Log.e("dpcsupport", message);
        downloadManager.remove(downloadId);
        callback.onError(EnsureErrorCode.PLAY_STORE_DOWNLOAD_FAILED);
    }

    /**
     * Reads the state of the download; reports the result, or reports progress and checks again
     * after pollIntervalMillis.
     */
    private void checkDownload() {
        int status = DownloadManager.STATUS_FAILED;
        long downloadedBytes = 0;
        long totalBytes = -1;

        Cursor cursor =
                downloadManager.query(new DownloadManager.Query().setFilterById(downloadId));
        try {
            if (cursor != null && cursor.moveToFirst()) {
                status = cursor.getInt(cursor.getColumnIndexOrThrow(DownloadManager.COLUMN_STATUS));
                downloadedBytes = cursor.getLong(cursor.getColumnIndexOrThrow(
                        DownloadManager.COLUMN_BYTES_DOWNLOADED_SO_FAR));
                totalBytes = cursor.getLong(cursor.getColumnIndexOrThrow(
                        DownloadManager.COLUMN_TOTAL_SIZE_BYTES));
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }

        if (status == DownloadManager.STATUS_SUCCESSFUL) {
            try {
                callback.onDownloadComplete(new ParcelFileDescriptor.AutoCloseInputStream(
                        downloadManager.openDownloadedFile(downloadId)));
            } catch (FileNotFoundException e) {
                Log.e("dpcsupport", "Downloaded Play Store file not found.", e);
                callback.onError(EnsureErrorCode.PLAY_STORE_DOWNLOAD_FAILED);
            }
            return;
        }

        if (status == DownloadManager.STATUS_FAILED) {
            failDownload("Play Store download failed.");
            return;
        }

        if (SystemClock.uptimeMillis() > deadline) {
            failDownload("Timeout downloading Play Store.");
            return;
        }

        if (totalBytes > 0) {
            callback.onProgress((float) downloadedBytes / totalBytes);
        }

        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                checkDownload();
            }
        }, pollIntervalMillis);
    }
}
