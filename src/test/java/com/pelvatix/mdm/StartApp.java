package com.pelvatix.mdm;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.os.Looper;
import android.provider.Settings;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.pelvatix.common.RovaWebServiceCalls;
import com.pelvatix.common.JSONWebServices.Controllers.RovaClientController;
import com.pelvatix.mdm.activities.LaunchActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.stream.Stream;

import stubs.server.MdmServer;

/**
 * The app's start on this machine, where Robolectric is the host: starts the stand-in MDM
 * server, hands the app the server's address the way provisioning does, launches LaunchActivity as
 * the launcher would, follows each activity the app starts and prints each screen's visible text.
 * Asked for the portal credentials, it answers with a user from stubs/server/data/credentials.json.
 * Run: mvn -B test -Dtest=StartApp
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {
    @Test
    public void start() throws Exception {
        MdmServer server = new MdmServer(new File("stubs/server/data"));
        server.start(0);
        try {
            setServer(server.getBaseUrl());
            Activity screen = launch();
            for (int i = 0; i < 10 && screen != null; i++) {
                screen = next(screen, "user1", "secret1");
            }
        } finally {
            server.stop();
        }
    }

    /**
     * Stores the server address where the provisioning screens store it for enrollment, on a
     * device that has its Android ID.
     */
    public static void setServer(String url) {
        RuntimeEnvironment.getApplication().getSharedPreferences("com.pelvatix.mdm", Context.MODE_PRIVATE)
                .edit().putString("ApplicationServer", url).commit();
        Settings.Secure.putString(RuntimeEnvironment.getApplication().getContentResolver(), Settings.Secure.ANDROID_ID, "3f8a1c2b9d4e5f60");
    }

    /**
     * Registers this device with the server as enrollment does (portal user1) and stores its key;
     * the controller then reaches the server for the device.
     */
    public static RovaClientController register(MdmServer server) throws Exception {
        MdmRuntime.initialize(RuntimeEnvironment.getApplication());
        com.pelvatix.common.Settings settings = MdmRuntime.getSettings();
        settings.RovaPortalServerList.setValue(server.getBaseUrl());
        settings.RovaPortalUserID.setValue("user1");
        settings.RovaPortalPassword.setValue("secret1");
        RovaClientController controller = new RovaClientController(server.getBaseUrl());
        if (RovaWebServiceCalls.register(controller) == null) {
            throw new IllegalStateException("registration refused");
        }
        settings.EncryptionKey.setValue(RovaWebServiceCalls.getEncryptionKey(controller).EncryptionKey);
        return controller;
    }

    /**
     * A copy of the stand-in server's data files for a test's own server, its configuration edited
     * by the given replacements (a text, then what replaces it).
     */
    public static File serverData(String... replacements) throws IOException {
        Path data = Files.createTempDirectory("mdm-data");
        Path source = Paths.get("stubs/server/data");
        try (Stream<Path> files = Files.walk(source)) {
            for (Path file : (Iterable<Path>) files.skip(1)::iterator) {
                Files.copy(file, data.resolve(source.relativize(file).toString()));
            }
        }
        editConfiguration(data.toFile(), replacements);
        return data.toFile();
    }

    public static void editConfiguration(File data, String... replacements) throws IOException {
        File configuration = new File(data, "configuration.json");
        String json = new String(Files.readAllBytes(configuration.toPath()), StandardCharsets.UTF_8);
        for (int i = 0; i < replacements.length; i += 2) {
            if (!json.contains(replacements[i])) {
                throw new IllegalArgumentException("Not in the configuration: " + replacements[i]);
            }
            json = json.replace(replacements[i], replacements[i + 1]);
        }
        Files.write(configuration.toPath(), json.getBytes(StandardCharsets.UTF_8));
    }

    public static Activity launch() {
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setClass(RuntimeEnvironment.getApplication(), LaunchActivity.class);
        return Robolectric.buildActivity(LaunchActivity.class, launcher).setup().get();
    }

    /**
     * Runs the app until it starts its next activity (built and shown, as the system would), and
     * answers a credentials prompt and the system's device-administrator prompt on the way, as the
     * user would. Prints the screen it leaves. Null when the app leaves for another app or stays.
     */
    public static Activity next(Activity current, String user, String password) throws Exception {
        Dialog answered = null;
        for (int i = 0; i < 200; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
            Intent started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
            if (started != null && DevicePolicyManager.ACTION_ADD_DEVICE_ADMIN.equals(started.getAction())) {
                System.out.println("-- system: activate device administrator? Activate --");
                ComponentName admin = started.getParcelableExtra(DevicePolicyManager.EXTRA_DEVICE_ADMIN);
                shadowOf(RuntimeEnvironment.getApplication().getSystemService(DevicePolicyManager.class)).setActiveAdmin(admin);
                shadowOf(current).receiveResult(started, Activity.RESULT_OK, null);
                continue;
            }
            if (started != null) {
                System.out.println("== " + current.getClass().getSimpleName() + " ==\n" + visibleText(current));
                ResolveInfo target = RuntimeEnvironment.getApplication().getPackageManager().resolveActivity(started, 0);
                if (target == null || !target.activityInfo.packageName.equals(RuntimeEnvironment.getApplication().getPackageName())) {
                    System.out.println("== (the app opens " + started + ") ==");
                    return null;
                }
                Class<? extends Activity> screen = Class.forName(target.activityInfo.name).asSubclass(Activity.class);
                return Robolectric.buildActivity(screen, started).setup().get();
            }
            Dialog dialog = ShadowDialog.getLatestDialog();
            if (dialog != null && dialog != answered && dialog.isShowing() && dialog instanceof AlertDialog) {
                System.out.println("-- dialog --\n" + visibleText(dialog.getWindow().getDecorView()));
                List<EditText> fields = new ArrayList<>();
                collect(dialog.getWindow().getDecorView(), EditText.class, fields);
                if (fields.size() == 2) {
                    fields.get(0).setText(user);
                    fields.get(1).setText(password);
                    ((AlertDialog) dialog).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
                }
                answered = dialog;
            }
            Thread.sleep(20);
        }
        System.out.println("== (" + current.getClass().getSimpleName() + " stays) ==\n" + visibleText(current));
        return null;
    }

    public static String visibleText(Activity activity) {
        return visibleText(activity.getWindow().getDecorView());
    }

    public static String visibleText(View view) {
        List<TextView> texts = new ArrayList<>();
        collect(view, TextView.class, texts);
        StringBuilder out = new StringBuilder();
        for (TextView text : texts) {
            if (text.getText().length() > 0) {
                out.append(text.getText()).append('\n');
            }
        }
        return out.toString();
    }

    private static <T extends View> void collect(View view, Class<T> type, List<T> found) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (type.isInstance(view)) {
            found.add(type.cast(view));
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collect(((ViewGroup) view).getChildAt(i), type, found);
            }
        }
    }
}
