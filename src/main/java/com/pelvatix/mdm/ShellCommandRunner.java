/*
 * Runs fixed argument arrays as child processes, without a shell, and collects their output as a
 * list of lines. The enum overload reads stdout straight from the process pipe. The String[]
 * overload waits for exit, reads the redirected output from temporary files and puts error details
 * first when the exit code is nonzero. Both return null when the process cannot be started.
 */
package com.pelvatix.mdm;

import android.util.Log;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileReader;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.util.ArrayList;

public class ShellCommandRunner {
    private static String TAG = "ShellCommandRunner";

    /**
     * Preset commands, each holding the argv array that is passed unchanged to Runtime.exec.
     */
    public enum ShellCommand {
        check_su_binary(new String[]{"/system/xbin/which", "su"}),
        check_permissions(new String[]{"/system/bin/ls", ""});

        String[] command;

        private ShellCommand(String[] cmd) {
            this.command = cmd;
        }
    }

    /**
     * Reads stdout to the end of the stream without waiting for exit or reading stderr; a read
     * failure returns the lines gathered so far, and an exec failure returns null.
     */
    public ArrayList<String> runCommand(ShellCommand cmd) {
        ArrayList<String> toReturn = new ArrayList<>();
        try {
            java.lang.Process p = Runtime.getRuntime().exec(cmd.command);
            BufferedWriter stdin = new BufferedWriter(new OutputStreamWriter(p.getOutputStream()));
            BufferedReader stdout = new BufferedReader(new InputStreamReader(p.getInputStream()));
            try {
                for (String line = stdout.readLine(); line != null; line = stdout.readLine()) {
                    toReturn.add(line);
                }
                return toReturn;
            } catch (Exception e) {
                e.printStackTrace();
                return toReturn;
            }
        } catch (Exception e2) {
            return null;
        }
    }

    /**
     * Waits for the process to exit first. A nonzero exit adds "Exit code returned: N" and then
     * the stderr lines, with stdout lines after them. Returns null if exec or waitFor throws.
     * Both outputs go to temporary files, so a command that writes more than a pipe holds is not
     * blocked before it exits.
     */
    public ArrayList<String> runCommand(String[] cmd) {
        ArrayList<String> toReturn = new ArrayList<>();
        java.lang.Process p = null;
        File output = null;
        File errors = null;
        try {
            // Both temp files exist before start, so if creation, start or waitFor throws, the
            // catch below deletes whichever file was created.
            output = File.createTempFile("command", ".out");
            errors = File.createTempFile("command", ".err");
            p = new ProcessBuilder(cmd).redirectOutput(output).redirectError(errors).start();
            p.waitFor();
            final int exitCode = p.exitValue();
            // For example, exit code 2 with the stderr line err and the stdout line out gives Exit
            // code returned: 2, then err, then out.
            if (exitCode != 0) {
                toReturn.add("Exit code returned: " + exitCode);
                BufferedReader lineReader = new BufferedReader(new FileReader(errors));
                try {
                    String localLine;
                    while ((localLine = lineReader.readLine()) != null) {
                        toReturn.add(localLine);
                    }
                } catch (Exception e) {
                    Log.e(TAG, e.getMessage());
                    e.printStackTrace();
                }
            }
        } catch (Exception e) {
            Log.e(TAG, e.getMessage());
            if (output != null) output.delete();
            if (errors != null) errors.delete();
            return null;
        }
        BufferedWriter stdin = new BufferedWriter(new OutputStreamWriter(p.getOutputStream()));
        try {
            // output is non-null here, because reaching this point means both temp files were
            // created.
            BufferedReader stdout = new BufferedReader(new FileReader(output));
            for (String line = stdout.readLine(); line != null; line = stdout.readLine()) {
                toReturn.add(line);
            }
            return toReturn;
        } catch (Exception e2) {
            Log.e(TAG, e2.getMessage());
            e2.printStackTrace();
            return toReturn;
        } finally {
            output.delete();
            errors.delete();
        }
    }
}
