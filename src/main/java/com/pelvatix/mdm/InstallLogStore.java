/*
 * Stores one text log in install.log under the app's files directory. Each save replaces the whole
 * file, and failures are logged rather than thrown.
 */
package com.pelvatix.mdm;

import android.content.Context;

import com.pelvatix.common.Logger.LogLevel;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

/**
 * Keeps the log of the last enrollment, as the install screen wrote it.
 */
public class InstallLogStore {
    private static final String logTag = "InstallLogStore";
    private final File file;

    public InstallLogStore(Context context) {
        file = new File(context.getFilesDir(), "install.log");
    }

    public void save(String log) {
        try {
            // Writes UTF-8, the charset read decodes with.
            Files.write(file.toPath(), log.getBytes(StandardCharsets.UTF_8));
        } catch (Exception e) {
            MdmRuntime.getLogger().log(logTag, LogLevel.Error, "save", e);
        }
    }

    public String read() {
        try {
            // A missing or unreadable file reads as "", which CommandHandler treats as having no
            // install log.
            return file.exists() ? new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8) : "";
        } catch (Exception e) {
            MdmRuntime.getLogger().log(logTag, LogLevel.Error, "read", e);
            return "";
        }
    }
}
