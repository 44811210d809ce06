package com.pelvatix.common;

import com.pelvatix.common.JSONWebServices.Controllers.RovaClientController;
import com.pelvatix.mdm.MdmRuntime;

/**
 * The client's sync with the server: a check-in, the commands it brought, their results and the
 * device data, and the configuration once it is due. One sync runs at a time.
 */
public class BackgroundTasks {
    private static final String logTag = "BackgroundTasks";
    private static volatile boolean running = false;

    public static boolean isRunning() {
        return running;
    }

    /**
     * With postData the device data is posted even before it is due, so that a change (a new push
     * token, a removed app, a pushed command's result) reaches the server now.
     */
    public static synchronized void run(boolean postData) {
        running = true;
        try {
            RovaClientController controller = new RovaClientController(PolicyRegistry.settings.RovaPortalServerList.getValue());
            // The check-in posts the device data itself when it is due.
            boolean posted = PolicyRegistry.policyManager.isDeviceDataUpdateRequired();
            if (RovaWebServiceCalls.checkIn(controller) == null) {
                return;
            }
            for (IssuedCommandRecord command : PolicyRegistry.database.getIssuedCommands(false, false)) {
                MdmRuntime.getCommandHandler().handleCommand(command.commandGuid, command.commandId, command.commandParameter);
            }
            if ((postData && !posted) || PolicyRegistry.database.getIssuedCommands(true, false).iterator().hasNext()) {
                RovaWebServiceCalls.postDeviceData(controller);
            }
            if (Compliance.isDue(ConfigConstants.ConfigKey.SET_ConfigurationLastUpdatedMillis)) {
                ConfigUpdater.update(false);
            }
        } catch (Exception e) {
            PolicyRegistry.logger.log(logTag, Logger.LogLevel.Error, "run", e);
        } finally {
            running = false;
        }
    }
}
