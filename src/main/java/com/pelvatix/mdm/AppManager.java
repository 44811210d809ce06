package com.pelvatix.mdm;

import android.app.admin.DevicePolicyManager;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.text.TextUtils;

import com.pelvatix.common.AndroidWorkPolicy;
import com.pelvatix.common.Logger.LogLevel;
import com.pelvatix.common.JSONWebServices.Models.GroupsApplication;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

/**
 * The managed apps on this device: which are installed or still required, and their cached
 * icons.
 */
public class AppManager {
    private static final String logTag = "AppManager";
    private final Context context;

    public AppManager(Context context) {
        this.context = context;
    }

    public boolean isDebugBuild() {
        return (context.getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0;
    }

    /**
     * The app-lock (kiosk) app may run pinned in lock task mode; only a device owner can allow it.
     */
    public void setAppLockPackage(String packageName) {
        if (AndroidWorkPolicy.isDeviceOwner(context)) {
            ((DevicePolicyManager) context.getSystemService(Context.DEVICE_POLICY_SERVICE)).setLockTaskPackages(
                    DeviceAdminReceiver.getComponentName(context), new String[]{packageName});
        }
    }

    /**
     * A mandatory app is required once its install date has come and it is not installed; before
     * that it is pending.
     */
    public boolean isRequired(GroupsApplication application) {
        return Boolean.TRUE.equals(application.Mandatory) && !isInstalled(application.Identifier)
                && !isBeforeInstallDate(application.InstallAfterDate);
    }

    /**
     * The icon downloaded for an app that is not installed, or null.
     */
    public File getIconFile(String packageName) {
        File file = new File(new File(context.getFilesDir(), "icons"), packageName);
        return file.exists() ? file : null;
    }

    /**
     * Marks the managed apps now installed on the device (their installs end), downloads the
     * icons of the others, and records each icon on file for the launchers.
     */
    public void synchronize() {
        for (GroupsApplication application : MdmRuntime.getDatabase().getApplications()) {
            if (isInstalled(application.Identifier)) {
                if (!Boolean.TRUE.equals(application.IsInstalled)) {
                    MdmRuntime.getDatabase().markApplicationInstalled(application.SysID);
                    MdmRuntime.getInstallTracker().removeRecord(application.SysID);
                }
            } else if (!TextUtils.isEmpty(application.IconFilePath) && getIconFile(application.Identifier) == null) {
                File file = new File(new File(context.getFilesDir(), "icons"), application.Identifier);
                file.getParentFile().mkdirs();
                try (InputStream in = openServerFile(application.IconFilePath); OutputStream out = new FileOutputStream(file)) {
                    copy(in, out);
                } catch (IOException e) {
                    file.delete();
                    MdmRuntime.getLogger().log(logTag, LogLevel.Warn, "Icon of " + application.Identifier + ": " + e);
                }
            }
            File icon = getIconFile(application.Identifier);
            if (icon != null) {
                MdmRuntime.getDatabase().saveIcon(application, icon.getPath());
            }
        }
    }

    /**
     * A file the server holds for the apps, by its path relative to the server's address.
     */
    public InputStream openServerFile(String path) throws IOException {
        return new URL(new URL(MdmRuntime.getSettings().RovaPortalServerList.getValue()), path).openStream();
    }

    public static void copy(InputStream in, OutputStream out) throws IOException {
        byte[] buffer = new byte[8192];
        int count;
        while ((count = in.read(buffer)) > 0) {
            out.write(buffer, 0, count);
        }
    }

    private boolean isInstalled(String packageName) {
        try {
            context.getPackageManager().getPackageInfo(packageName, 0);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    /**
     * The server's dates are UTC, e.g. 2024-01-01T00:00:00.000Z; a missing or unreadable date has
     * passed.
     */
    private static boolean isBeforeInstallDate(String installAfterDate) {
        if (TextUtils.isEmpty(installAfterDate)) {
            return false;
        }
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", Locale.US);
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        try {
            return new Date().before(format.parse(installAfterDate));
        } catch (ParseException e) {
            return false;
        }
    }
}
