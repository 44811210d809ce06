package com.pelvatix.mdm;

import com.pelvatix.common.JSONWebServices.Controllers.RovaClientController;
import com.pelvatix.common.Logger.LogLevel;
import com.pelvatix.common.RovaWebServiceCalls;

import java.net.MalformedURLException;

/**
 * Reports a failure the app can't mend by itself: it is logged, and the app's log goes to the
 * server. It runs on the caller's thread, which must not be the main thread.
 */
public class LogReporter {
    public void report(String tag, String message, Throwable e) throws MalformedURLException {
        MdmRuntime.getLogger().log(tag, LogLevel.Error, message, e);
        RovaWebServiceCalls.postLogs(new RovaClientController(MdmRuntime.getSettings().RovaPortalServerList.getValue()),
                null, MdmRuntime.getLogger().getLogFile().getPath(), false);
    }
}
