/*
 * Handles Firebase push messages that carry MDM commands, decoding the integer "command" field
 * into a CommandType. While the device is locked and LockedBootService is awaiting unlock, only
 * passcode reset and erase are passed to that service. Once the user is unlocked, the runtime is
 * initialized and the command goes to the command handler. A background refresh follows if the
 * device is registered for MDM. Any exception during processing is logged, not rethrown.
 */
package com.pelvatix.mdm;

import android.os.Build;
import android.os.UserManager;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;
import com.pelvatix.common.BackgroundTasks;
import com.pelvatix.common.Logger;
import com.pelvatix.common.RemoteCommand.CommandType;

import java.util.Map;

public class GcmIntentService extends GcmBroadcastReceiver {
  @Override
  public void onMessageReceived(RemoteMessage remoteMessage) {

    Map<String,String> data = remoteMessage.getData();

    if (!data.isEmpty()) {
      try {

        // A missing "command" key or non-numeric text throws here and ends in the catch block,
        // which logs the raw value via String.valueOf so a null prints as "null".
        CommandType cmdType = CommandType.fromInteger(Integer.valueOf(
          data.get("command").toString()
        ));

        Boolean isUnlocked;
        // Before API 24 (N) there is no per-user unlock state to query, so the user is treated as
        // unlocked.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.N) {
          UserManager userManager = getSystemService(UserManager.class);
          isUnlocked = userManager.isUserUnlocked();
        } else {
          isUnlocked = true;
        }

        // In this locked state every command other than passcode reset and erase is dropped
        // without any log entry.
        if (LockedBootService.isAwaitingUnlock() && !isUnlocked) {
          if (cmdType == CommandType.RequestPasscodeReset) {
          	LockedBootService.resetPassword(data.get("commandParameter").toString());
          }

          if (cmdType == CommandType.EraseDevice) {
          	LockedBootService.wipeDevice();
          }

          return;
        }


        String cmdGuid = null;
        if (data.containsKey("commandGuid")) {
          cmdGuid = data.get("commandGuid").toString();
        }

        String deviceUDID = null;
        if (data.containsKey("deviceUUID")) {
          deviceUDID = data.get("deviceUUID").toString();
        }

        String commandParameter = null;
        if (data.containsKey("commandParameter")) {
          commandParameter = data.get("commandParameter").toString();
        }

        // A locked device that is not awaiting unlock falls through to here with isUnlocked false,
        // so the command is silently ignored.
        if (isUnlocked) {
          MdmRuntime.initialize(this);
          // A null or empty GUID with RefreshData skips the command handler entirely, so no result
          // is tied to a command.
          if ((cmdGuid == null || cmdGuid.equals("")) && cmdType == CommandType.RefreshData) {
            // A refresh request without a GUID only triggers a data refresh.
            BackgroundTasks.run(true);
            return;
          }

          if (cmdType == CommandType.Unknown) {

            MdmRuntime.getLogger().log("GcmIntentService", Logger.LogLevel.Debug,
              "Received unknown MDM command: " + data.get("command").toString());
            return;
          }


          MdmRuntime.getCommandHandler().handleCommand(cmdGuid, cmdType, commandParameter);

          if (!MdmRuntime.getCompliance().isRegisteredForMdm()) {
            // We have no active MDM.
            return;
          }

          // Refresh after any handled command.
          BackgroundTasks.run(true);
        }
      } catch (Exception ex) {
        MdmRuntime.getLogger().log("GcmIntentService", Logger.LogLevel.Error, "Unable to process MDM command");
        MdmRuntime.getLogger().log("GcmIntentService", Logger.LogLevel.Debug,
          "Unable to parse command: " + String.valueOf(data.get("command")));
      }
    }
  }
}
