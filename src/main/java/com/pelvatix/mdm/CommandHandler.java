/*
 * Executes one server command against the device and records the outcome in the issued-command
 * store. A non-empty GUID first saves the command. The command then runs inside a try that turns
 * any exception into an error text. At the end, the success flag and that text are written for the
 * GUID; with no GUID nothing is stored. Erase and unenroll report success to the server before
 * acting. Unenroll hands the teardown to ApplicationService through a CLEANUP intent with all
 * three extras set.
 */
package com.pelvatix.mdm;

import android.app.admin.DevicePolicyManager;
import android.content.Context;
import android.content.Intent;
import android.os.Environment;
import android.text.TextUtils;

import com.pelvatix.common.ClientDatabase;
import com.pelvatix.common.ConfigUpdater;
import com.pelvatix.common.IssuedCommandRecord;
import com.pelvatix.common.JSONWebServices.Controllers.RovaClientController;
import com.pelvatix.common.Logger.LogLevel;
import com.pelvatix.common.RemoteCommand.CommandType;
import com.pelvatix.common.RovaWebServiceCalls;

import java.io.File;
import java.util.Collections;

/**
 * Carries out a command the server issued, by check-in or push message, and records its result
 * for the next device-data post.
 */
public class CommandHandler {
    private static final String logTag = "CommandHandler";
    private final Context context;

    public CommandHandler(Context context) {
        this.context = context;
    }

    public void handleCommand(String guid, CommandType type, String param) {
        ClientDatabase database = MdmRuntime.getDatabase();
        // A null or empty GUID means the command runs but leaves no record.
        boolean recorded = !TextUtils.isEmpty(guid);
        if (recorded) {
            // A pushed command may come before any check-in lists it; stored, its result is reported too.
            IssuedCommandRecord command = new IssuedCommandRecord();
            command.commandGuid = guid;
            command.commandId = type;
            command.commandParameter = param;
            database.saveIssuedCommands(Collections.singletonList(command));
        }
        boolean succeeded = false;
        String error = "";
        try {
            MdmRuntime.getLogger().log(logTag, LogLevel.Info, "Command " + type + " " + guid);
            RovaClientController controller = new RovaClientController(MdmRuntime.getSettings().RovaPortalServerList.getValue());
            DevicePolicyManager dpm = (DevicePolicyManager) context.getSystemService(Context.DEVICE_POLICY_SERVICE);
            // For these two, success is written and posted up front; the closing setCommandResult
            // then overwrites it locally with what the action returned.
            if ((type == CommandType.EraseDevice || type == CommandType.UnenrollDevice) && recorded) {
                // Nothing is left to report from afterwards, so the result goes to the server first.
                database.setCommandResult(guid, true, "");
                RovaWebServiceCalls.postDeviceData(controller);
            }
            // A null type runs as Unknown and ends in the default branch, which records the
            // unsupported-command error.
            switch (type == null ? CommandType.Unknown : type) {
                case EraseDevice:
                    dpm.wipeData(0);
                    succeeded = true;
                    break;
                case LockDevice:
                    dpm.lockNow();
                    succeeded = true;
                    break;
                case RefreshData:
                    // Short-circuit: device data is posted only after a check-in returned a value;
                    // the config update runs either way and does not affect the result.
                    succeeded = RovaWebServiceCalls.checkIn(controller) != null && RovaWebServiceCalls.postDeviceData(controller) != null;
                    ConfigUpdater.update(false);
                    break;
                case UnenrollDevice:
                    Intent cleanup = new Intent(context, ApplicationService.class).setAction(ApplicationService.Actions.CLEANUP);
                    cleanup.putExtra(ApplicationService.EXTRA_CANCEL_ALARM, true);
                    cleanup.putExtra(ApplicationService.EXTRA_DELETE_DATABASE, true);
                    cleanup.putExtra(ApplicationService.EXTRA_DISABLE_DEVICE_ADMIN_RECEIVER, true);
                    context.startService(cleanup);
                    succeeded = true;
                    break;
                case RequestLogFiles:
                    // Success rests on the log post alone; the install log is sent only when
                    // non-empty, and its result is ignored.
                    succeeded = RovaWebServiceCalls.postLogs(controller, guid, MdmRuntime.getLogger().getLogFile().getPath(), false) != null;
                    String installLog = MdmRuntime.getInstallLogStore().read();
                    if (!installLog.isEmpty()) {
                        RovaWebServiceCalls.postInstallLog(controller, guid, installLog);
                    }
                    break;
                case SetLogLevel:
                    // The level comes by name or by number (Verbose 0 to Error 4).
                    MdmRuntime.getLogger().setLogLevel(param.matches("\\d") ? LogLevel.values()[Integer.parseInt(param)] : LogLevel.valueOf(param));
                    succeeded = true;
                    break;
                case DeleteCameraContent:
                    // Deletes everything under DCIM but keeps the folder itself.
                    succeeded = deleteContents(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM));
                    break;
                case RequestPasscodeReset:
                    // The reset token armed with the key is the device UUID (see LockedBootService).
                    succeeded = dpm.resetPasswordWithToken(DeviceAdminReceiver.getComponentName(context), param,
                            LockedBootService.getPortalId(context).getBytes(), 0);
                    break;
                case ContainerSetPortalEncryptionKey:
                    MdmRuntime.getSettings().EncryptionKey.setValue(param);
                    LockedBootService.savePasswordToken(context);
                    succeeded = true;
                    break;
                default:
                    error = "Unsupported command " + type;
            }
        } catch (Exception e) {
            MdmRuntime.getLogger().log(logTag, LogLevel.Error, "handleCommand " + type, e);
            // The exception text becomes the message; a branch that just ends with succeeded
            // false, without throwing, leaves the message empty.
            error = String.valueOf(e);
        }
        if (recorded) {
            database.setCommandResult(guid, succeeded, succeeded ? "" : error);
        }
    }

    /**
     * Depth-first: a directory's contents are deleted before the directory itself. The
     * non-short-circuit &= keeps deleting after a failure and returns false if any entry stayed. A
     * missing or unlistable dir returns true.
     */
    private static boolean deleteContents(File dir) {
        boolean deleted = true;
        File[] files = dir.listFiles();
        if (files != null) {
            for (File file : files) {
                deleted &= (!file.isDirectory() || deleteContents(file)) && file.delete();
            }
        }
        return deleted;
    }
}
