package com.pelvatix.mdm;

import android.app.PendingIntent;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInstaller;
import android.net.Uri;
import android.text.TextUtils;

import com.pelvatix.common.Logger.LogLevel;
import com.pelvatix.common.JSONWebServices.Models.GroupsApplication;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Installs and uninstalls the managed apps.
 */
public class AppInstaller {
    private static final String logTag = "AppInstaller";

    /**
     * An app with a file on the server is downloaded into a package installer session; any other
     * app is opened on its store page. The install is tracked until the app shows as installed.
     */
    public static void install(final GroupsApplication application) {
        MdmRuntime.getInstallTracker().addRecord(application.SysID);
        if (TextUtils.isEmpty(application.FilePath)) {
            try {
                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + application.Identifier));
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                MdmRuntime.appContext.startActivity(intent);
            } catch (ActivityNotFoundException e) {
                MdmRuntime.getLogger().log(logTag, LogLevel.Error, "No store for " + application.Identifier, e);
                MdmRuntime.getInstallTracker().removeRecord(application.SysID);
            }
            return;
        }
        new Thread() {
            @Override
            public void run() {
                try {
                    installFile(application);
                } catch (Exception e) {
                    MdmRuntime.getLogger().log(logTag, LogLevel.Error, "install " + application.Identifier, e);
                    MdmRuntime.getInstallTracker().removeRecord(application.SysID);
                }
            }
        }.start();
    }

    /**
     * The vendor policy service uninstalls without asking; otherwise the system asks the user to
     * confirm the uninstall.
     */
    public static void uninstall(String packageName) {
        if (MdmRuntime.getVendorPolicy() != null) {
            MdmRuntime.getVendorPolicy().uninstallApplication(packageName);
            return;
        }
        Intent intent = new Intent(Intent.ACTION_DELETE, Uri.fromParts("package", packageName, null));
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        MdmRuntime.appContext.startActivity(intent);
    }

    /**
     * A device owner's session installs without asking; the installed app then arrives as a
     * package-added broadcast.
     */
    private static void installFile(GroupsApplication application) throws IOException {
        Context context = MdmRuntime.appContext;
        // The vendor policy service installs the downloaded file without asking.
        if (MdmRuntime.getVendorPolicy() != null) {
            File apk = new File(context.getCacheDir(), application.getTempLocalFilename());
            try (InputStream in = MdmRuntime.getAppManager().openServerFile(application.FilePath);
                 OutputStream out = new FileOutputStream(apk)) {
                AppManager.copy(in, out);
            }
            MdmRuntime.getVendorPolicy().installLocalApk(apk.getPath(), null);
            apk.delete();
            return;
        }
        PackageInstaller installer = context.getPackageManager().getPackageInstaller();
        PackageInstaller.SessionParams params = new PackageInstaller.SessionParams(PackageInstaller.SessionParams.MODE_FULL_INSTALL);
        params.setAppPackageName(application.Identifier);
        int sessionId = installer.createSession(params);
        try (PackageInstaller.Session session = installer.openSession(sessionId)) {
            try (InputStream in = MdmRuntime.getAppManager().openServerFile(application.FilePath);
                 OutputStream out = session.openWrite(application.getTempLocalFilename(), 0, -1)) {
                AppManager.copy(in, out);
                session.fsync(out);
            } catch (IOException e) {
                session.abandon();
                throw e;
            }
            Intent status = new Intent("com.pelvatix.mdm.INSTALL_STATUS").setClass(context, StatusReceiver.class)
                    .putExtra("SysID", application.SysID);
            session.commit(PendingIntent.getBroadcast(context, sessionId, status, PendingIntent.FLAG_UPDATE_CURRENT).getIntentSender());
        }
    }

    /**
     * The package installer's answer for a committed session. Where the system wants the user to
     * confirm, its screen is started; a failed install ends, so the app can be installed again.
     * Success needs nothing here: the package-added broadcast ends the install. An answer without
     * a status is taken for success, so only a reported failure ends the install.
     */
    public static class StatusReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            MdmRuntime.initialize(context);
            int status = intent.getIntExtra(PackageInstaller.EXTRA_STATUS, PackageInstaller.STATUS_SUCCESS);
            if (status == PackageInstaller.STATUS_PENDING_USER_ACTION) {
                Intent confirm = intent.getParcelableExtra(Intent.EXTRA_INTENT);
                context.startActivity(confirm.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
            } else if (status != PackageInstaller.STATUS_SUCCESS) {
                MdmRuntime.getLogger().log(logTag, LogLevel.Error, "install " + intent.getStringExtra(PackageInstaller.EXTRA_PACKAGE_NAME)
                        + ": " + intent.getStringExtra(PackageInstaller.EXTRA_STATUS_MESSAGE));
                MdmRuntime.getInstallTracker().removeRecord(intent.getIntExtra("SysID", 0));
            }
        }
    }
}
