/*
 * Builds requests for the device-management web service, sends them through the controller passed
 * in, and writes the replies into the shared PolicyRegistry settings, database and device manager.
 * The check-in, registration, device-data, log and configuration calls each fill a request model
 * from stored settings and live device readings. They treat a result code other than Success as an
 * error, except afwAppManage and getAFWUser, which do not check it, and they catch every exception
 * so callers see null instead of a throw. A successful check-in stores issued commands and may
 * chain straight into postDeviceData, which reports their results and marks the ones the server
 * confirms as processed. getConfiguration replaces the stored policies, setting sets, lists,
 * directories and rankings with the server's copy and applies applications last.
 */
package com.pelvatix.common;

import android.os.Build;
import android.text.TextUtils;
import android.util.Base64;
import android.util.Base64OutputStream;

import com.google.gson.Gson;
import com.pelvatix.common.JSONWebServices.Controllers.RovaClientController;
import com.pelvatix.common.JSONWebServices.Enums.ClientResultCode;
import com.pelvatix.common.JSONWebServices.Enums.ClientSettingSetType;
import com.pelvatix.common.JSONWebServices.Enums.ClientType;
import com.pelvatix.common.JSONWebServices.Enums.DevicePlatformID;
import com.pelvatix.common.JSONWebServices.Enums.ProvisionType;
import com.pelvatix.common.JSONWebServices.Enums.ReportDeviceLocationSetting;
import com.pelvatix.common.JSONWebServices.Enums.ReportInstalledApplicationsSetting;
import com.pelvatix.common.JSONWebServices.Models.AFWUser;
import com.pelvatix.common.JSONWebServices.Models.CompliancePolicy;
import com.pelvatix.common.JSONWebServices.Models.DeviceCommandIssued;
import com.pelvatix.common.JSONWebServices.Models.DeviceDataUsage;
import com.pelvatix.common.JSONWebServices.Models.DevicePolicyAppLock;
import com.pelvatix.common.JSONWebServices.Models.DevicePolicyHTTPProxy;
import com.pelvatix.common.JSONWebServices.Models.DevicePolicyPasscode;
import com.pelvatix.common.JSONWebServices.Models.DevicePolicyRestrictions;
import com.pelvatix.common.JSONWebServices.Models.DeviceProfile;
import com.pelvatix.common.JSONWebServices.Models.DeviceProperties;
import com.pelvatix.common.JSONWebServices.Models.EnrollmentPolicyResult;
import com.pelvatix.common.JSONWebServices.Models.ExchangeServer;
import com.pelvatix.common.JSONWebServices.Models.GroupsClientSettingSet;
import com.pelvatix.common.JSONWebServices.Models.GroupsISP;
import com.pelvatix.common.JSONWebServices.Models.InstalledApplication;
import com.pelvatix.common.JSONWebServices.Models.IssuedCommand;
import com.pelvatix.common.JSONWebServices.Models.KnoxSettings;
import com.pelvatix.common.JSONWebServices.Models.Log;
import com.pelvatix.common.JSONWebServices.Models.NetworkUsage;
import com.pelvatix.common.JSONWebServices.Models.ProcessedCommand;
import com.pelvatix.common.JSONWebServices.Models.ProfilePolicyPasscode;
import com.pelvatix.common.JSONWebServices.Models.RequestModels.AFWAppManageRequest;
import com.pelvatix.common.JSONWebServices.Models.RequestModels.GetAFWUser;
import com.pelvatix.common.JSONWebServices.Models.RequestModels.PostDataUnEncrypted;
import com.pelvatix.common.JSONWebServices.Models.ResponseModels.AFWAppManageResponse;
import com.pelvatix.common.JSONWebServices.Models.ResponseModels.CheckIn;
import com.pelvatix.common.JSONWebServices.Models.ResponseModels.GetConfiguration;
import com.pelvatix.common.JSONWebServices.Models.ResponseModels.GetEncryptionKey;
import com.pelvatix.common.JSONWebServices.Models.ResponseModels.PostData;
import com.pelvatix.common.JSONWebServices.Models.ResponseModels.Register;
import com.pelvatix.common.JSONWebServices.Models.SoftwareManagementList;
import com.pelvatix.common.JSONWebServices.Models.VpnGateway;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedList;
import java.util.List;
import java.util.TimeZone;
import java.util.UUID;

/**
 * Has no instance state; every method is static and reads or writes the shared PolicyRegistry
 * objects.
 */
@SuppressWarnings("unchecked")
public final class RovaWebServiceCalls {
	/**
	 * Log tag for the logger calls here; checkInForCommands alone writes to the Android debug log
	 * under a different tag.
	 */
	private static final String tag = "RovaClientWebServices";

	// ##### Management Calls #####
	public static CheckIn checkIn(RovaClientController Controller) {
		// Returns the reply only when its result code is Success; a null controller, a non-Success
		// code or any failure below is logged and becomes a null return, so callers must treat
		// null as a failed check-in.
		try {
			if (Controller == null) {
				throw new IllegalArgumentException(
						"RovaClientController parameter is null.");
			}

			// The stored encryption key is handed to the request model, and the device UUID from
			// the database identifies this install.
			com.pelvatix.common.JSONWebServices.Models.RequestModels.CheckIn requestCheckIn = new com.pelvatix.common.JSONWebServices.Models.RequestModels.CheckIn(PolicyRegistry.settings.EncryptionKey.getValue());
			requestCheckIn.DeviceUUID = PolicyRegistry.database.getDeviceUuid();
			requestCheckIn.GetRequestData().ClientType = ClientType.RovaClient;
			DeviceProfile dp = PolicyRegistry.database.getModelStore(DeviceProfile.class).get();
			// Location is attached unless reporting is off: a null setting sends it, Disabled
			// never does, Required always does, and any other setting sends it only while the user
			// has not turned reporting off through the flag.
			if (dp.ReportDeviceLocation == null || (dp.ReportDeviceLocation != ReportDeviceLocationSetting.Disabled && (dp.ReportDeviceLocation == ReportDeviceLocationSetting.Required || !PolicyRegistry.database.getFlag(ConfigConstants.Flag.FLG_UserDisabledLocationReporting)))) {
				LocationFix lf = PolicyRegistry.deviceManager.getLastLocation();
				// With no last fix the request goes out without coordinates; values are sent as
				// strings, e.g. a latitude of 1.5 becomes "1.5".
				if (lf != null) {
					requestCheckIn.GetRequestData().GetDeviceProperties().Latitude = String.valueOf(lf.latitude);
					requestCheckIn.GetRequestData().GetDeviceProperties().Longitude = String.valueOf(lf.longitude);
					requestCheckIn.GetRequestData().GetDeviceProperties().AccuracyMeters = String.valueOf(lf.accuracyMeters);
					requestCheckIn.GetRequestData().GetDeviceProperties().LocationDate = lf.date;
				}
			}

			CheckIn responseCheckIn = Controller.CheckIn(requestCheckIn);
			// Any result other than Success is raised as an exception so it reaches the single log
			// call in the catch below.
			if (responseCheckIn.ResultCode != com.pelvatix.common.JSONWebServices.Enums.ClientResultCode.Success) {
				throw new Exception(String.format(
						"ResultCode: %s, ResultMessage: %s\n",
						responseCheckIn.ResultCode.toString(),
						responseCheckIn.ResultMessage));
			} else {
				// Failure messages are joined, each with a trailing newline, e.g. items "A" and
				// "B" give "A\nB\n"; with no items the empty string is stored, replacing any
				// earlier message.
				String emsg = "";
                PolicyRegistry.settings.EnrollmentPolicyResult.setValue(Boolean.valueOf(responseCheckIn.EnrollmentPolicyResult.Result));
                if (responseCheckIn.EnrollmentPolicyResult != null && responseCheckIn.EnrollmentPolicyResult.FailureItems != null) {
               
                    for (EnrollmentPolicyResult.FailureItem fi : responseCheckIn.EnrollmentPolicyResult.FailureItems)
                    {
                        emsg += fi.FailureMessage + "\n";
                    }
                }
                PolicyRegistry.settings.EnrollmentPolicyMessage.setValue(emsg);
				// A base URL sent by the server is normalised before being stored: a trailing
				// slash is added if missing, and an https scheme is prefixed when the value does
				// not already start with http in any letter case, so a bare host name gains both.
				if(!TextUtils.isEmpty(responseCheckIn.BaseServerUrl)){
					String baseUrl = responseCheckIn.BaseServerUrl;
					if(!baseUrl.endsWith("/"))
						baseUrl += "/";
					if(!baseUrl.toLowerCase().startsWith("http"))
						baseUrl = "https://" + baseUrl;
					PolicyRegistry.settings.RovaPortalServerList.setValue(baseUrl);
				}
				
				// Each issued command is copied into a local record; one that fails to convert is
				// logged and skipped so the rest are still saved, and the list is saved even if
				// every conversion failed.
				if(responseCheckIn.IssuedDeviceCommands != null){
					List<IssuedCommandRecord> commands = new LinkedList<IssuedCommandRecord>();
					
					for(DeviceCommandIssued cmd : responseCheckIn.IssuedDeviceCommands){
						try {
							IssuedCommandRecord ic = new IssuedCommandRecord();
							ic.commandGuid = cmd.CommandGUID.toString();
							ic.commandId = cmd.DeviceCommandsID;
							ic.commandParameter = cmd.CommandParameter;
							commands.add(ic);
						} catch (Exception e) {
							PolicyRegistry.logger.log(tag, Logger.LogLevel.Error, "Error parsing issued device command.", e);
						}
					}
					
					PolicyRegistry.database.saveIssuedCommands(commands);
				}
				
				// Device data is posted in the same cycle only when the policy manager asks for
				// it; postDeviceData logs its own failures and returns null, so a failed post
				// never turns this check-in into a failure.
				if(PolicyRegistry.policyManager.isDeviceDataUpdateRequired()){
					postDeviceData(Controller);
				}
			}

			return responseCheckIn;
		} catch (Exception ex) {
			PolicyRegistry.logger.log(tag, Logger.LogLevel.Error, "CheckIn", ex);
		}

		return null;
	}

	/**
	 * Registers this install and, on success, stores the sent device properties, the install UUID
	 * and the work flag from the reply. Every failure path returns null; only the last one reaches
	 * the catch, which also posts a failed registration status.
	 */
	public static Register register(RovaClientController controller) {
		String method = "Register";
		try {
			PolicyRegistry.logger.log(tag, Logger.LogLevel.Info, method + " Start");
			if (controller == null) {
				throw new IllegalArgumentException("Null parameter.");
			}

			com.pelvatix.common.JSONWebServices.Models.RequestModels.Register request = new com.pelvatix.common.JSONWebServices.Models.RequestModels.Register();
			request.ClientType = ClientType.RovaClient;
			// true makes setDeviceProperties skip the stored snapshot and start from a new object;
			// a false result aborts through the catch.
			if (!setDeviceProperties(request.GetDeviceProperties(), true)) {
				throw new Exception("Failed to set DeviceProperties.");
			}
			request.GetUserProperties().Password = PolicyRegistry.settings.RovaPortalPassword.getValue();

			request.GetUserProperties().UserID = PolicyRegistry.settings.RovaPortalUserID.getValue();
			request.GetDeviceProperties().DeviceUUID = PolicyRegistry.database.getDeviceUuid();

			Register response = controller.Register(request);
			// Success needs both a Success code and a passing enrollment policy; a Success code
			// with a failed policy falls through to the generic error path below.
			if (response.ResultCode == com.pelvatix.common.JSONWebServices.Enums.ClientResultCode.Success && response.EnrollmentPolicyResult.Result) {
				// An empty user ID on a successful registration marks the install as
				// purpose-built, which later lets postDeviceData run without a user ID.
				if (PolicyRegistry.settings.RovaPortalUserID.getValue() == null || PolicyRegistry.settings.RovaPortalUserID.getValue().equals("")) {
					PolicyRegistry.settings.PurposeDeviceBuild.setValue(Boolean.valueOf(true));
				}
				// Registration is now done. We can now accept the results.
				PolicyRegistry.settings.RegistrationAttempted.setValue(Boolean.valueOf(true));
				// The properties sent with the request become the stored snapshot that later calls
				// to setDeviceProperties compare against.
				PolicyRegistry.database.getModelStore(DeviceProperties.class).save(request.GetDeviceProperties());
				PolicyRegistry.settings.ApplicationInstallUUID.setValue(response.DeviceUUID);
				PolicyRegistry.deviceManager.setAndroidWorkEnabled(response.AndroidWorkEnabled);
				PolicyRegistry.logger.log(tag, Logger.LogLevel.Info, method + " End Response Code: " + response.ResultCode);
				return response;
			}

			// An authentication failure with no user ID means credentials are needed: the
			// purpose-built flag is cleared and the user is asked for them; no status update or
			// exception follows.
			if (response.ResultCode == com.pelvatix.common.JSONWebServices.Enums.ClientResultCode.FailedAuthentication) {
				if (request.GetUserProperties().UserID == null || request.GetUserProperties().UserID.isEmpty()) {
					PolicyRegistry.settings.PurposeDeviceBuild.setValue(Boolean.valueOf(false));
					PolicyRegistry.deviceManager.requestUserCredentials();
					return null;
				}
				else{
					// Clear the stored password.
					PolicyRegistry.settings.RovaPortalPassword.setValue("");
					// With a user ID present the stored password has just been blanked, so the
					// next attempt needs new credentials.
					PolicyRegistry.deviceManager.showRegistrationError(response.ResultMessage);
					return null;
				}
			}
			else if(response.ResultCode == com.pelvatix.common.JSONWebServices.Enums.ClientResultCode.UnspecifiedError){
				// Clear the stored password.
				PolicyRegistry.settings.RovaPortalPassword.setValue("");
				// An unspecified server error is handled like a rejected password: the stored
				// password is blanked and the message shown.
				PolicyRegistry.deviceManager.showRegistrationError(response.ResultMessage);
				return null;
			}

			// Include the enrollment policy failures in the reported error.
			String errors = String.format("ResultCode: %s, ResultMessage: %s\n",
					response.ResultCode.toString(), response.ResultMessage);
			// The error text gains a result line and one tab-led entry per failure item, e.g.
			// "\tFailureType: X, FailureMessage: Y", with entries concatenated directly; it is
			// shown to the user only when the enrollment result exists, but always thrown.
			if (response.EnrollmentPolicyResult != null) {
				errors += "EnrollmentPolicyResult.Result: " + response.EnrollmentPolicyResult.Result + "\n";
				if (response.EnrollmentPolicyResult.FailureItems != null) {
					for (com.pelvatix.common.JSONWebServices.Models.EnrollmentPolicyResult.FailureItem item : response.EnrollmentPolicyResult.FailureItems) {
						errors += "\tFailureType: " + item.FailureType.toString() + ", FailureMessage: " + item.FailureMessage;
					}
				}
				PolicyRegistry.deviceManager.showRegistrationError(errors);
			}
			// Throwing routes this path through the catch, which logs it and posts the
			// "Registration failed" status with the message appended.
			throw new Exception(errors);
		} catch (Exception ex) {
			PolicyRegistry.logger.log(tag, Logger.LogLevel.Error, method, ex);
			PolicyRegistry.deviceManager.updateStatus("Registration failed", false, "REGISTRATION", "Failed Registration.\n" + ex.getMessage());
		}
		return null;
	}
	
	/**
	 * Runs a check-in with a caller-supplied key and device UUID instead of the stored ones and
	 * writes nothing to settings or the database. Returns the issued commands, an empty list when
	 * the server sends none, or null after any failure.
	 */
	public static List<DeviceCommandIssued> checkInForCommands(RovaClientController Controller, String encKey, String devUUID) {
		try {
			if (Controller == null) {
				throw new IllegalArgumentException(
						"RovaClientController parameter is null.");
			}

			com.pelvatix.common.JSONWebServices.Models.RequestModels.CheckIn requestCheckIn = new com.pelvatix.common.JSONWebServices.Models.RequestModels.CheckIn(encKey);
			requestCheckIn.DeviceUUID = devUUID;
			requestCheckIn.GetRequestData().ClientType = ClientType.RovaClient;

			CheckIn responseCheckIn = Controller.CheckIn(requestCheckIn);
			if (responseCheckIn.ResultCode != com.pelvatix.common.JSONWebServices.Enums.ClientResultCode.Success) {
				throw new Exception(String.format(
						"ResultCode: %s, ResultMessage: %s\n",
						responseCheckIn.ResultCode.toString(),
						responseCheckIn.ResultMessage));
			} else {
				if(!TextUtils.isEmpty(responseCheckIn.BaseServerUrl)){
					String baseUrl = responseCheckIn.BaseServerUrl;
					if(!baseUrl.endsWith("/"))
						baseUrl += "/";
					if(!baseUrl.toLowerCase().startsWith("http"))
						baseUrl = "https://" + baseUrl;
				}
				
				if(responseCheckIn.IssuedDeviceCommands != null){
					return responseCheckIn.IssuedDeviceCommands;
				}
				else
					return new ArrayList<DeviceCommandIssued>();
			}
		} catch (Exception ex) {
			android.util.Log.d("Test", ex.getMessage());
		}

		return null;
	}

	/**
	 * Posts the current device snapshot, network usage, installed apps and results of issued
	 * commands, then marks the commands the server confirms. Returns the reply on success and null
	 * when skipped or failed; any failure clears the stored property snapshot.
	 */
	public static PostData postDeviceData(RovaClientController Controller) {
		try {
			if (Controller == null) {
				throw new IllegalArgumentException(
						"RovaClientController parameter is null.");
			}
			// The post runs when a user ID is set, when the client has not yet initialized, or on
			// a purpose-built device; otherwise it is skipped with a warning.
			if((!TextUtils.isEmpty(PolicyRegistry.settings.RovaPortalUserID.getValue())) || PolicyRegistry.settings.HasInitialized.getValue() == false || PolicyRegistry.settings.PurposeDeviceBuild.getValue() == true){

				String encKey = PolicyRegistry.settings.EncryptionKey.getValue();
				// Without a key nothing is posted: a key is requested from the server and the
				// method returns null in this call.
				if((encKey == null) || encKey.isEmpty()) {
					PolicyRegistry.logger.log(tag, Logger.LogLevel.Warn, "EncryptionKey has not been set");
					getEncryptionKey(Controller);
					return null;
				}
				
				com.pelvatix.common.JSONWebServices.Models.RequestModels.PostData request = new com.pelvatix.common.JSONWebServices.Models.RequestModels.PostData(encKey);
				request.DeviceUUID = PolicyRegistry.database.getDeviceUuid();
				request.GetRequestData().ClientType = ClientType.RovaClient;

				if (!setDeviceProperties(request.GetRequestData()
						.GetDeviceProperties(), false)) {
					throw new Exception("Failed to set DeviceProperties.");
				}
				
				// Devices above SDK level 23 use the XXX zone pattern, which prints "Z" for GMT,
				// while older or unknown versions use Z, which prints "+0000"; a non-numeric SDK
				// string throws and ends the post in the catch.
				String sdkVersion = PolicyRegistry.deviceManager.getOsVersionSdk();
				// Above SDK 23 the ISO 8601 zone pattern (XXX) is used.
				final String DATE_FORMAT_NOUGAT = "yyyy-MM-dd'T'HH:mm:ss.SSSXXX";
				final String DATE_FORMAT_DEFAULT = "yyyy-MM-dd'T'HH:mm:ss.SSSZ";
				String fmt = DATE_FORMAT_NOUGAT;
				if (sdkVersion == null || Integer.valueOf(sdkVersion) <= 23)
					fmt = DATE_FORMAT_DEFAULT;
				// The usage window runs from the last successful post to now, both formatted in
				// GMT; the stored last-post setting must parse as a long or the whole post fails.
				NetworkUsage nu = PolicyRegistry.deviceManager.getDeviceNetworkUsage();
				if(nu != null){
					DeviceDataUsage ddu = new DeviceDataUsage();
					ddu.WifiDataSentBytes = nu.WifiDataSent;
					ddu.WifiDataReceivedBytes = nu.WifiDataReceived;
					ddu.MobileDataReceivedBytes = nu.MobileDataReceived;
					ddu.MobileDataSentBytes = nu.MobileDataSent;
					Long currentTime = new Date().getTime();
					Long lastPostTime = Long.valueOf(PolicyRegistry.database.getSetting(ConfigConstants.ConfigKey.SET_PostedLastUpdateMillis));
					SimpleDateFormat dateFormat = new SimpleDateFormat(fmt);
					dateFormat.setTimeZone(TimeZone.getTimeZone("GMT"));
					ddu.StartTime = dateFormat.format(new Date(lastPostTime));
					ddu.EndTime = dateFormat.format(new Date(currentTime));
					request.GetRequestData().GetDeviceDataUsage().add(ddu);
				}

				// The stored device profile decides below whether every eligible installed app is
				// reported.
				DeviceProfile dp = PolicyRegistry.database.getModelStore(DeviceProfile.class).get();
				
				request.GetRequestData().GetUserProperties().UserID = PolicyRegistry.settings.RovaPortalUserID.getValue();
				request.GetRequestData().GetUserProperties().Password = PolicyRegistry.settings.RovaPortalPassword.getValue();
				
				// Report issued commands
				for (IssuedCommandRecord rec : PolicyRegistry.database.getIssuedCommands(true, false)) {
					try {
						IssuedCommand ic = new IssuedCommand();
						ic.CommandGUID = UUID.fromString(rec.commandGuid);
						ic.ErrorMessage = rec.errorMessage;
						ic.Succeeded = rec.succeeded;

						request.GetRequestData().GetIssuedCommands().add(ic);
					} catch (Exception e) {
						PolicyRegistry.logger.log(tag, Logger.LogLevel.Warn, "Problem parsing issued device command for reporting.  Command skipped.", e);
					}
				}
				
				// All eligible apps are reported when the setting is null or Required; under any
				// other setting only this client's own package is sent.
				boolean sendApps = false;		
				if(dp.ReportInstalledApplications == null || (dp.ReportInstalledApplications != null && dp.ReportInstalledApplications == ReportInstalledApplicationsSetting.Required))
					sendApps = true;
				String androidPkg = PolicyRegistry.deviceManager.getClientPackageName();
				List<InstalledApplication> apps = PolicyRegistry.deviceManager.getInstalledApplications(true);
				List<String> ids = PolicyRegistry.deviceManager.getApplicationIdentifiers();
				// An app is considered only when its identifier also appears in the device
				// manager's identifier list; e.g. with a non-Required setting and the client
				// package in both lists, the request carries that single app.
				for(InstalledApplication ia : apps){
					if(ids.contains(ia.Identifier)){ //If and only if identifier is in identifiers set.
						if(!(ia.Identifier.equals(androidPkg) || sendApps))
							continue;
						InstalledApplication iaps = new InstalledApplication();
						iaps.DisplayName = ia.DisplayName;
						iaps.Identifier = ia.Identifier;
						iaps.Version = ia.Version;
						iaps.PackageSizeBytes = ia.PackageSizeBytes;
						iaps.DynamicSizeBytes = ia.DynamicSizeBytes;
						
						// Per-app usage uses the same window start as the device totals; the end
						// time is read again for each app, so it may be a few milliseconds later
						// than the device end time.
						NetworkUsage appNu = PolicyRegistry.deviceManager.getApplicationNetworkUsage(iaps.Identifier);
						if(appNu != null){
							iaps.MobileDataReceivedBytes = appNu.MobileDataReceived;
							iaps.MobileDataSentBytes = appNu.MobileDataSent;
							iaps.WifiDataReceivedBytes = appNu.WifiDataReceived;
							iaps.WifiDataSentBytes = appNu.WifiDataSent;
							Long currentTime = new Date().getTime();
							Long lastPostTime = Long.valueOf(PolicyRegistry.database.getSetting(ConfigConstants.ConfigKey.SET_PostedLastUpdateMillis));
							SimpleDateFormat dateFormat = new SimpleDateFormat(fmt);
							dateFormat.setTimeZone(TimeZone.getTimeZone("GMT"));
							iaps.DataUsageStartTime = dateFormat.format(new Date(lastPostTime));
							iaps.DataUsageEndTime = dateFormat.format(new Date(currentTime));
						}
						
						request.GetRequestData().GetInstalledApplications().add(iaps);
					}
				}
				
				// A non-Success code clears the stored property snapshot before throwing, so the
				// rejected snapshot is not kept as the comparison baseline.
				PostData response = Controller.PostData(request);
				if (response.ResultCode != com.pelvatix.common.JSONWebServices.Enums.ClientResultCode.Success) {
					String message = String.format(
							"ResultCode: %s, ResultMessage: %s\n",
							response.ResultCode.toString(),
							response.ResultMessage);
					resetDeviceProperties();
					throw new Exception(message);
				} else {
					// Only the GUIDs the server lists as processed are marked in the database.
					if(response.ProcessedCommands != null){
						List<String> guids = new LinkedList<String>();
						for(ProcessedCommand cmd : response.ProcessedCommands){
							guids.add(cmd.CommandGUID.toString());
						}
						PolicyRegistry.database.markCommandsProcessed(guids);
					}
				}

				// The snapshot and the last-post time are stored only after a Success reply; the
				// new time becomes the start of the next usage window.
				PolicyRegistry.database.getModelStore(DeviceProperties.class).save(request.GetRequestData().GetDeviceProperties());
				PolicyRegistry.database.setSetting(ConfigConstants.ConfigKey.SET_PostedLastUpdateMillis, String.valueOf(System.currentTimeMillis()), false);
				return response;
			}

			else {
				// Reached when no user ID is set, the client has initialized and the device is not
				// purpose-built.
				PolicyRegistry.logger.log(tag, Logger.LogLevel.Warn, "No User ID has been set, configuration update has been skipped");
				return null;
			}
			
		} catch (Exception ex) {
			PolicyRegistry.logger.log(tag, Logger.LogLevel.Error, "PostData", ex);
			// The failure is reported as a status message and the stored snapshot is cleared.
			PolicyRegistry.deviceManager.updateStatus("Posting device data", false, "postdata", "Failed to contact Server.\n" + ex.getMessage());
			resetDeviceProperties();
			// onInvalidDevice runs only when the cause prints exactly as an Exception with message
			// 400, compared ignoring case, and the outer message contains the invalid-device text.
			Throwable cause = ex.getCause();
			if (null!=cause && cause.toString().equalsIgnoreCase("java.lang.Exception: 400") && ex.getMessage().contains("Invalid device or bad request"))
				PolicyRegistry.deviceManager.onInvalidDevice();
			return null;
		}
	}

	/**
	 * Uploads an optional file attachment as a Base64 log entry. The whole file is held in memory
	 * as a single string. It returns null without sending anything when no key is stored.
	 */
	public static PostData postLogs(RovaClientController client, String commandGuid, String attachmentPath, boolean deleteAfterUpload) {
		try {
			if (client == null) {
				throw new IllegalArgumentException("RovaClientController parameter is null.");
			}

			String encKey = PolicyRegistry.settings.EncryptionKey.getValue();
			if((encKey == null) || encKey.isEmpty()) {
				PolicyRegistry.logger.log(tag, Logger.LogLevel.Warn, "EncryptionKey has not been set");
				return null;
			}

			// The request carries the stored user credentials and a fresh device-property snapshot
			// built against the stored one.
			PostDataUnEncrypted request = new PostDataUnEncrypted(encKey);
			request.DeviceUUID = PolicyRegistry.database.getDeviceUuid();
			request.GetRequestData().ClientType = ClientType.RovaClient;
			request.GetRequestData().GetUserProperties().UserID = PolicyRegistry.settings.RovaPortalUserID.getValue();
			request.GetRequestData().GetUserProperties().Password = PolicyRegistry.settings.RovaPortalPassword.getValue();

			if (!setDeviceProperties(request.GetRequestData().GetDeviceProperties(), false)) {
				throw new Exception("Failed to set DeviceProperties.");
			}

			if ((attachmentPath == null) || attachmentPath.isEmpty()){
				// No attachment to upload.
			}
			else {
				// The file is streamed in 8 KB chunks through a Base64 encoder; Base64.DEFAULT
				// wraps output lines, so the resulting string contains line breaks.
				try (InputStream inputStream = new FileInputStream(attachmentPath)) {

					byte[] buffer = new byte[8192];
					int bytesRead;
					ByteArrayOutputStream output = new ByteArrayOutputStream();
					Base64OutputStream output64 = new Base64OutputStream(output, Base64.DEFAULT);

					try{
						while ((bytesRead = inputStream.read(buffer)) != -1) {
							output64.write(buffer, 0, bytesRead);
						}
					}
					catch(IOException x){
						x.printStackTrace();
						throw x;
					}
					catch(OutOfMemoryError e){
						// Running out of memory on a large file is rethrown as an IOException so
						// the catch below, which takes only Exception, turns it into a skipped
						// attachment instead of an Error leaving the method.
						throw new IOException(e);
					}
					// Closing the encoder flushes its final partial group and padding; reading the
					// buffer before this would drop the file's last bytes.
					output64.close();

					String binaryfilebase64 = output.toString();

					Log log = new Log();
					log.CommandGUID = commandGuid;
					log.BinaryFileBase64 = binaryfilebase64;
					File file = new File(attachmentPath);
					// The extension is the text after the last dot, or the whole name when there
					// is none; e.g. "trace.db3" gives "db3" and is uploaded as "db_<current
					// timestamp>.db3", while "app.log" keeps its own name.
					String ext = file.getName().substring(file.getName().lastIndexOf(".") + 1);
					boolean isDatabase = ext.equalsIgnoreCase("db3");
					log.BinaryFilename = isDatabase ? String.format("db_%s.db3",DateUtils.formatNow("yyyy-MM-dd HH:mm:ss")) : file.getName();
					log.LogTypeID = 2;
					log.LogDate = DateUtils.formatNow("yyyy-MM-dd HH:mm:ss");
					request.GetRequestData().GetApplicationLogs().add(log);
				} catch (Exception e) {
					// Clearing the flag keeps the file on disk when its content never made it into
					// the request.
					PolicyRegistry.logger.log(tag, Logger.LogLevel.Warn, "Problem parsing issued device command for reporting.  Command skipped.", e);
					// A file whose content was not sent is kept.
					deleteAfterUpload = false;
				}
			}

			// Sent even when no attachment was added, so processed commands are still marked from
			// the reply.
			PostData response = client.PostLogs(request);

			if (response.ResultCode != com.pelvatix.common.JSONWebServices.Enums.ClientResultCode.Success) {
				throw new Exception(String.format("ResultCode: %s, ResultMessage: %s\n", response.ResultCode.toString(), response.ResultMessage));
			}

			// The file is removed only after a Success reply; a failed delete is ignored.
			if(deleteAfterUpload){
				try{(new File(attachmentPath)).delete(); }catch(Exception e){ }
			}

			if(response.ProcessedCommands != null){
				List<String> guids = new LinkedList<String>();
				for(ProcessedCommand cmd : response.ProcessedCommands){
					guids.add(cmd.CommandGUID.toString());
				}
				PolicyRegistry.database.markCommandsProcessed(guids);
			}

			return response;
		} catch (Exception ex) {
			PolicyRegistry.logger.log(tag, Logger.LogLevel.Error, "PostLogs", ex);
		}

		return null;
	}

	/**
	 * Sends the install log as plain text in a log entry named InstallLog_<timestamp>.txt through
	 * the data-post call, then marks the processed commands the reply lists. The request carries
	 * the device UUID and that entry.
	 */
	public static PostData postInstallLog(RovaClientController client, String commandGuid, String installLog)
	{
		try {
			if (client == null) {
				throw new IllegalArgumentException("RovaClientController parameter is null.");
			}
			String encKey = PolicyRegistry.settings.EncryptionKey.getValue();
			if((encKey == null) || encKey.isEmpty()) {
				PolicyRegistry.logger.log(tag, Logger.LogLevel.Warn, "EncryptionKey has not been set");
				return null;
			}
			
			com.pelvatix.common.JSONWebServices.Models.RequestModels.PostData request = new com.pelvatix.common.JSONWebServices.Models.RequestModels.PostData(encKey);
			request.DeviceUUID = PolicyRegistry.database.getDeviceUuid();
			// An empty or null log adds no entry, but the request is still sent.
			if((installLog == null) || installLog.isEmpty()){
				// No install log to upload.
			}
			else{
				try {
					Log log = new Log();
					log.CommandGUID = commandGuid;
					log.LogData = installLog;
					log.LogTypeID = 2;
					log.LogDate = DateUtils.formatNow("yyyy-MM-dd HH:mm:ss");
					log.BinaryFilename = String.format("InstallLog_%s.txt", DateUtils.formatNow("yyyy-MM-dd HH:mm:ss"));
					request.GetRequestData().GetApplicationLogs().add(log);
				} catch (Exception e) {
					PolicyRegistry.logger.log(tag, Logger.LogLevel.Warn, "Problem parsing issued device command for reporting.  Command skipped.", e);
				}
			}

			PostData response = client.PostData(request);

			if (response.ResultCode != com.pelvatix.common.JSONWebServices.Enums.ClientResultCode.Success) {
				throw new Exception(String.format("ResultCode: %s, ResultMessage: %s\n", response.ResultCode.toString(), response.ResultMessage));
			}

			// Same marking rule as in postDeviceData: only GUIDs listed as processed are marked.
			if(response.ProcessedCommands != null){
				List<String> guids = new LinkedList<String>();
				for(ProcessedCommand cmd : response.ProcessedCommands){
					guids.add(cmd.CommandGUID.toString());
				}
				PolicyRegistry.database.markCommandsProcessed(guids);
			}

			return response;
		} catch (Exception ex) {
			PolicyRegistry.logger.log(tag, Logger.LogLevel.Error, "PostLogs", ex);
		}

		return null;
	}

	/**
	 * Sends a list of integer IDs to install and a list of strings to remove, and returns the
	 * reply without checking its result code; null comes back when no key is stored or on any
	 * failure.
	 */
	public static AFWAppManageResponse afwAppManage(RovaClientController client, List<Integer> install, List<String> remove) {
		try {
			if (client == null) {
				throw new IllegalArgumentException(
						"RovaClientController parameter is null.");
			}

			String encKey = PolicyRegistry.settings.EncryptionKey.getValue();
			if((encKey == null) || encKey.isEmpty()) {
				PolicyRegistry.logger.log(tag, Logger.LogLevel.Warn, "EncryptionKey has not been set");
				return null;
			}

			AFWAppManageRequest requestlist = new AFWAppManageRequest(encKey);
			requestlist.DeviceUUID = PolicyRegistry.database.getDeviceUuid();
			requestlist.GetRequestData().ClientType = ClientType.RovaClient;

			requestlist.GetRequestData().ListInstall = install;
			requestlist.GetRequestData().ListRemove = remove;

			AFWAppManageResponse response = client.GetAFWAppManage(requestlist);
			if(response != null) {
				return response;
			}
		} catch (Exception ex) {
			PolicyRegistry.logger.log(tag, Logger.LogLevel.Error, "AFWAppManage", ex);
		}

		return null;
	}

	/**
	 * Requests the encryption key with only the device UUID and client type; the reply is returned
	 * on Success and is not stored by this method.
	 */
	public static GetEncryptionKey getEncryptionKey(RovaClientController client) {

		try {
			if (client == null) {
				throw new IllegalArgumentException("Null parameter.");
			}

			com.pelvatix.common.JSONWebServices.Models.RequestModels.GetEncryptionKey request = new com.pelvatix.common.JSONWebServices.Models.RequestModels.GetEncryptionKey();
			request.DeviceUUID = PolicyRegistry.database.getDeviceUuid();
			request.ClientType = ClientType.RovaClient;

			GetEncryptionKey response = client.GetEncryptionKey(request);

			if (response.ResultCode != ClientResultCode.Success) {
				throw new Exception(String.format(
						"ResultCode: %s, ResultMessage: %s\n",
						response.ResultCode.toString(), response.ResultMessage));
			}

			return response;
		} catch (Exception ex) {
			PolicyRegistry.logger.log(tag, Logger.LogLevel.Error, "GetEncryptionKey", ex);
		}

		return null;
	}

	/**
	 * Downloads the full configuration and applies it in order: company settings, device policies,
	 * setting sets, connection ranking, mail and VPN servers, software lists, directories, ISP
	 * ranking, bookmarks and finally applications. Returns the reply after everything is applied,
	 * or null after logging and posting a failure status.
	 */
	public static GetConfiguration getConfiguration(RovaClientController client) {
		try {
			if (client == null) {
				throw new IllegalArgumentException(
						"RovaClientController parameter is null.");
			}
			com.pelvatix.common.JSONWebServices.Models.RequestModels.GetConfiguration request = new com.pelvatix.common.JSONWebServices.Models.RequestModels.GetConfiguration(PolicyRegistry.settings.EncryptionKey.getValue());
			request.DeviceUUID = PolicyRegistry.database.getDeviceUuid();
			request.GetRequestData().ClientType = ClientType.RovaClient;

			// Eleven provision types are requested on every call, and directory deltas are
			// accepted.
			request.GetRequestData().GetRequestedProvisions().add(ProvisionType.Applications);
			request.GetRequestData().GetRequestedProvisions().add(ProvisionType.ClientSettingSets);
			request.GetRequestData().GetRequestedProvisions().add(ProvisionType.DeviceProfile);
			request.GetRequestData().GetRequestedProvisions().add(ProvisionType.Directories);
			request.GetRequestData().GetRequestedProvisions().add(ProvisionType.ExchangeServers);
			request.GetRequestData().GetRequestedProvisions().add(ProvisionType.SmartConnectProfile);
			request.GetRequestData().GetRequestedProvisions().add(ProvisionType.SoftwareManagementList);
			request.GetRequestData().GetRequestedProvisions().add(ProvisionType.UrlBookmarks);
			request.GetRequestData().GetRequestedProvisions().add(ProvisionType.VpnGateways);
			request.GetRequestData().GetRequestedProvisions().add(ProvisionType.CompliancePolicies);
			request.GetRequestData().GetRequestedProvisions().add(ProvisionType.WebContentFilter);
			request.GetRequestData().AcceptDirectoryDeltas = true;

			GetConfiguration response = client.GetConfiguration(request);

			// A failed download posts its own status and is then thrown, so the catch adds a
			// second, applying-settings failure status.
			if (response.ResultCode != com.pelvatix.common.JSONWebServices.Enums.ClientResultCode.Success) {
				Exception ex = new Exception(String.format("ResultCode: %s, ResultMessage: %s\n", response.ResultCode.toString(), response.ResultMessage));
                PolicyRegistry.deviceManager.updateStatus("Downloading settings failed", false, "downloadsettings", ex.getMessage());
                throw ex;
			}
			else{
                // The download status is closed and the applying status opened before any stored
                // data is touched.
                PolicyRegistry.deviceManager.updateStatus("Downloading settings complete", true, "downloadsettings", "");
                PolicyRegistry.deviceManager.updateStatus("Applying settings", false, "applysettings", "");
            }
            if (response.Company != null) {
                if (response.Company.AndroidWorkDomain != null) {
                    PolicyRegistry.settings.AndroidWorkDomain.setValue(response.Company.AndroidWorkDomain);
                }
                // The work flag is copied even when false, while the domain, license key and
                // check-in interval keep their old values when the reply leaves them null.
                PolicyRegistry.settings.AndroidWorkEnabled.setValue(Boolean.valueOf(response.Company.AndroidWorkEnabled));
                if (response.Company.SamsungKnoxLicenseKey != null) {
                    PolicyRegistry.settings.SamsungKnoxLicenseKey.setValue(response.Company.SamsungKnoxLicenseKey);
                }
                if (response.Company.DeviceCheckInIntervalHours != null) {
                    PolicyRegistry.settings.UpdateConfigurationIntervalInHours.setValue(response.Company.DeviceCheckInIntervalHours.toString());
                }
                PolicyRegistry.settings.CompanyName.setValue(response.Company.LongName);
            }
            // Reset here and set true again only when a setting set of the matching type arrives
            // below, so the flag follows the latest configuration.
            PolicyRegistry.settings.KnoxAssigned.setValue(Boolean.valueOf(false));
			ClientDatabase.ModelStore deviceProfile = PolicyRegistry.database.getModelStore(DeviceProfile.class);
			ClientDatabase.ModelStore devicePolicyAppLock = PolicyRegistry.database.getModelStore(DevicePolicyAppLock.class);
			ClientDatabase.ModelStore devicePolicyHttpProxy = PolicyRegistry.database.getModelStore(DevicePolicyHTTPProxy.class);
			ClientDatabase.ModelStore devicePolicyPasscode = PolicyRegistry.database.getModelStore(DevicePolicyPasscode.class);
			ClientDatabase.ModelStore devicePolicyRestrictions = PolicyRegistry.database.getModelStore(DevicePolicyRestrictions.class);
			ClientDatabase.ModelStore knoxSettings = PolicyRegistry.database.getModelStore(KnoxSettings.class);
			ClientDatabase.ModelStore profileOwnerPasscode = PolicyRegistry.database.getModelStore(ProfilePolicyPasscode.class);
			ClientDatabase.ModelStore compliancePolicies = PolicyRegistry.database.getModelStore(CompliancePolicy.class);

			// Every policy store is cleared before any save, so a section absent from this reply
			// does not survive from an earlier one.
			deviceProfile.clear();
			devicePolicyAppLock.clear();
			devicePolicyHttpProxy.clear();
			devicePolicyPasscode.clear();
			devicePolicyRestrictions.clear();
			knoxSettings.clear();
			compliancePolicies.clear();
			profileOwnerPasscode.clear();

			deviceProfile.save(response.DeviceProfile);
			devicePolicyAppLock.save(response.DevicePolicyAppLock);
			devicePolicyHttpProxy.save(response.DevicePolicyHTTPProxy);
			devicePolicyPasscode.save(response.DevicePolicyPasscode);

			// The restrictions pass through SetDefaultValues before saving, and the returned
			// object replaces the reply's field.
			response.DevicePolicyRestrictions = DevicePolicyRestrictions.SetDefaultValues(response.DevicePolicyRestrictions, false);
			devicePolicyRestrictions.save(response.DevicePolicyRestrictions);

			// Signals once the policy saves are done; compliance and setting-set hooks follow
			// their own saves below.
			PolicyRegistry.database.onDevicePoliciesSaved();

			if(response.CompliancePolicies != null && !response.CompliancePolicies.isEmpty()){
				for (CompliancePolicy compliance : response.CompliancePolicies) {
					PolicyRegistry.database.addCompliancePolicy(compliance);
				}
			}
			
			// The hook runs even when no compliance policies arrived, so it also follows a cleared
			// store.
			if (PolicyRegistry.deviceManager != null) {
				PolicyRegistry.deviceManager.onCompliancePoliciesUpdated();
			}

			if(response.ClientSettingSets != null){
				for (GroupsClientSettingSet group : response.ClientSettingSets) {
					if(group.ClientSettingSetTypeID != null){
						if(group.ClientSettingSetTypeID == ClientSettingSetType.SamsungKnox){
                            PolicyRegistry.settings.KnoxAssigned.setValue(Boolean.valueOf(true));
							knoxSettings.save(group.Settings);
							PolicyRegistry.database.onKnoxSettingsSaved();
							if(group.ExchangeServers != null && group.ExchangeServers.size() > 0){
								for (ExchangeServer es : group.ExchangeServers) {
									PolicyRegistry.database.addExchangeServer(es);
								}
							}
						}

						if(group.ClientSettingSetTypeID == ClientSettingSetType.ProfileOwnerPasscode){
							// The settings object is serialized to JSON and read back as
							// ProfilePolicyPasscode, converting the generic settings into the
							// typed model the store saves.
							Gson gson = new Gson();
							profileOwnerPasscode.save(gson.fromJson(gson.toJson(group.Settings), ProfilePolicyPasscode.class));
						}
					}
				}
			}

			PolicyRegistry.database.onClientSettingSetsApplied();
			// The ranking is a comma list of connection types whose position is their rank, e.g.
			// "3,1,2" gives (3,0), (1,1), (2,2); an empty string stores an empty ranking, and a
			// value with spaces fails to parse and aborts the rest of the configuration.
			if(response.SmartConnectProfile != null && response.SmartConnectProfile.Settings != null){
				List<ConnectionRanking> networkOrder = new LinkedList<ConnectionRanking>();
				String order = response.SmartConnectProfile.Settings.get("SCSET_ConnectionTypeRanking");
				if(order != null && !order.equals("")){
					String[] values = order.split(",");
					for(int i = 0; i < values.length; i++){
						networkOrder.add(new ConnectionRanking(Integer.valueOf(values[i]), i));
					}
				}
				PolicyRegistry.database.setConnectionRanking(networkOrder);
			}

			//Sync exchange servers to database
			if(response.ExchangeServers != null && response.ExchangeServers.size() > 0){
				for (ExchangeServer es : response.ExchangeServers) {
					PolicyRegistry.database.addExchangeServer(es);
				}
			}

			PolicyRegistry.database.onExchangeServersSaved();

			if(response.VpnGateways != null && response.VpnGateways.size() > 0){
				for(VpnGateway vg : response.VpnGateways){
					PolicyRegistry.database.addVpnGateway(vg);
				}
			}

			List<String> invalidPkgs = new ArrayList<String>();

			// Both policy-sourced lists are cleared in either branch, so a missing or empty reply
			// removes them; each PackageList is split on CRLF, e.g. "a\r\nb" gives two entries
			// filed under that list's TypeID.
			if(response.SoftwareManagementLists != null && response.SoftwareManagementLists.size() > 0){
				PolicyRegistry.database.clearSoftwareList(PolicyRegistry.policyListSource, PolicyRegistry.whitelistKind);
				PolicyRegistry.database.clearSoftwareList(PolicyRegistry.policyListSource, PolicyRegistry.blacklistKind);
				for (SoftwareManagementList  sml : response.SoftwareManagementLists) {
					for (String item : sml.PackageList.split("\r\n")){
						PolicyRegistry.database.addSoftwareListEntry(item, PolicyRegistry.policyListSource, sml.TypeID);
					}
				}
			}
			else{
				PolicyRegistry.database.clearSoftwareList(PolicyRegistry.policyListSource, PolicyRegistry.whitelistKind);
				PolicyRegistry.database.clearSoftwareList(PolicyRegistry.policyListSource, PolicyRegistry.blacklistKind);
			}

			// Entries without an ISPID are dropped; the resulting list, possibly empty, is passed
			// to setDirectories.
			List<DirectoryEntry> newEntries = new LinkedList<DirectoryEntry>();
			if(response.Directories != null){
				for (GroupsISP directory : response.Directories) {
					DirectoryEntry entry = new DirectoryEntry();
					if(directory.ISPID != null){
						entry.sysId = directory.SysID;
						entry.name = directory.Name;
						entry.ispId = directory.ISPID.toString();
						entry.directoryPath = directory.DistinctHotspotDirectoryPath;
						entry.credentialSet = directory.CredentialSet;
						entry.maxSequenceId = directory.MaxSequenceID;
						entry.ispUserId = directory.ISPUserID;
						entry.ispPassword = directory.ISPPassword;
						// The flag is true when the RAS profile, lowercased and stripped of
						// spaces, contains the compared marker, so spacing or case variations
						// around its "=1" still match.
						entry.wifiDirectory = directory.RASProfile != null && directory.RASProfile.replace(" ", "").toLowerCase().contains("verizonwifidirectory=1");
						newEntries.add(entry);
					}
				}
			}

			DirectoryManager.setDirectories(newEntries);

			if(response.SmartConnectProfile != null && response.SmartConnectProfile.Settings != null){
				// Update the ISP ranking.
				String isps = response.SmartConnectProfile.Settings.get("SCSET_ISPsRanking");
				// Each ISP ID is stored with its position in the comma list as its rank, e.g.
				// "20,10" ranks ISP 20 at 0 and ISP 10 at 1; a non-numeric value aborts the rest
				// of the configuration.
				if(isps != null && !isps.equals("")){
					String[] vals = isps.split(",");
					for(int i = 0; i < vals.length; i++){
						PolicyRegistry.database.setIspRanking(Long.parseLong(vals[i]), i);
					}
				}
			}
			// A null bookmark list clears the stored bookmarks rather than keeping the old ones.
			if(response.UrlBookmarks != null){
				DateUtils.saveUrlBookmarks(response.UrlBookmarks);
			}
			else{
				PolicyRegistry.database.clearUrlBookmarks();
			}

			// Applications are applied last.
			PolicyRegistry.deviceManager.applicationsProcessed = false;
			// applicationsProcessed is reset just before the reply's applications are applied;
			// onConfigurationApplied fires after, once every other section is stored.
			PolicyRegistry.deviceManager.applyApplications(response.Applications);
			PolicyRegistry.deviceManager.onConfigurationApplied();

			return response;
		} catch (Exception ex) {
			PolicyRegistry.logger.log(tag, Logger.LogLevel.Error, "GetConfiguration", ex);
            // The failure status is posted for any exception in download or apply; sections stored
            // before the throw stay stored.
            PolicyRegistry.deviceManager.updateStatus("Applying settings failed", false, "applysettings", ex.getMessage());
		}

		return null;
	}

	/**
	 * Returns only the AndroidWorkUser part of the reply without checking its result code, or null
	 * when no key is stored, the reply is null or a call fails.
	 */
	public static AFWUser getAFWUser(RovaClientController Controller) {

		try {
			if (Controller == null) {
				throw new IllegalArgumentException("RovaClientController parameter is null.");
			}

			String encKey = PolicyRegistry.settings.EncryptionKey.getValue();
			if((encKey == null) || encKey.isEmpty()) {
				PolicyRegistry.logger.log(tag, Logger.LogLevel.Warn, "EncryptionKey has not been set");
				return null;
			}
			GetAFWUser request = new GetAFWUser(encKey);
			request.DeviceUUID = PolicyRegistry.database.getDeviceUuid();
			request.GetRequestData().ClientType = ClientType.RovaClient;

			com.pelvatix.common.JSONWebServices.Models.ResponseModels.GetAFWUser response = Controller.GetAFWUser(request);
			if(response != null) {
				return response.AndroidWorkUser;
			}
		} catch (Exception ex) {
			PolicyRegistry.logger.log(tag, Logger.LogLevel.Error,"GetAFWUser", ex);
		}

		return null;
	}

	// ##### Utility Methods #####
	private static boolean setDeviceProperties(
			DeviceProperties deviceProperties, boolean isRegister) {
		// Fills the given properties object from live device readings; outside registration the
		// stored snapshot serves as the comparison baseline. Returns false after logging any
		// exception, which each caller turns into a failed request.
		String method = "SetDeviceProperties";

		try {
			// Returns value, keeping the stored instance when both are equal.
			@SuppressWarnings("hiding")
			class Util {
				/**
				 * The result always equals value: it is value when either side is null or they
				 * differ, and the stored instance only when the two are equal, so a stored field
				 * never overrides a fresh reading.
				 */
				public <T> T SetValue(T stored, T value) {
					if ((stored == null) || (value == null)) {
						return value;
					}

					if (!stored.equals(value)) {
						return value;
					}

					return stored;
				}
			}

			Util util = new Util();

			DeviceProperties tempDeviceProperties = new DeviceProperties();
			// Registration starts from a new object; later calls load the snapshot saved after the
			// last successful register or post.
			if (!isRegister) {
				tempDeviceProperties = PolicyRegistry.database.getModelStore(DeviceProperties.class).get();
			}
			// These fields are written directly, not through SetValue.
			deviceProperties.UseFirebaseCloudMessaging = "1";
			deviceProperties.AccountIdentifier = PolicyRegistry.settings.CompanyAccountIdentifier.getValue();
			deviceProperties.AndroidID = util.SetValue(tempDeviceProperties.AndroidID, PolicyRegistry.deviceManager.getAndroidId());
			deviceProperties.AvailableDeviceCapacityExternalGB = util.SetValue(tempDeviceProperties.AvailableDeviceCapacityExternalGB, PolicyRegistry.deviceManager.getStorageCapacityGb(1, 1));
			deviceProperties.AvailableDeviceCapacityGB = util.SetValue(tempDeviceProperties.AvailableDeviceCapacityGB, PolicyRegistry.deviceManager.getStorageCapacityGb(0, 1));
			// The battery reading goes through its string form into a float, so a non-numeric
			// value throws and the whole call returns false.
			deviceProperties.BatteryLevelPercent = util.SetValue(tempDeviceProperties.BatteryLevelPercent, Float.parseFloat(String.valueOf(PolicyRegistry.deviceManager.getBatteryLevel())));
			deviceProperties.CarrierNetworkHome = util.SetValue(tempDeviceProperties.CarrierNetworkHome, PolicyRegistry.deviceManager.getCarrierNetworkHome());
			deviceProperties.CellularTechnology = util.SetValue(tempDeviceProperties.CellularTechnology, PolicyRegistry.deviceManager.getCellularTechnology());
			deviceProperties.ClientVersion = util.SetValue(tempDeviceProperties.ClientVersion, PolicyRegistry.deviceManager.getClientVersion());
			deviceProperties.CurrentMCC = util.SetValue(tempDeviceProperties.CurrentMCC, PolicyRegistry.deviceManager.getCurrentMcc());
			deviceProperties.DeviceCapacityExternalGB = util.SetValue(tempDeviceProperties.DeviceCapacityExternalGB, PolicyRegistry.deviceManager.getStorageCapacityGb(1, 0));
			deviceProperties.DeviceCapacityGB = util.SetValue(tempDeviceProperties.DeviceCapacityGB, PolicyRegistry.deviceManager.getStorageCapacityGb(0, 0));
			deviceProperties.DevicePlatformID = DevicePlatformID.Android;
			String installUuid = PolicyRegistry.settings.ApplicationInstallUUID.getValue();
			// An empty install UUID is reported as null, while a null setting throws and makes the
			// call return false.
			deviceProperties.DeviceUUID = util.SetValue(tempDeviceProperties.DeviceUUID, installUuid.isEmpty() ? null : installUuid);
			// A null identifier throws and makes the call return false; e.g. a 15-character
			// identifier fills IMEI and leaves ESN null, an 11-character one does the reverse.
			String ident = PolicyRegistry.deviceManager.getDeviceIdentifier();
			// Identifiers shorter than 14 characters are reported as ESN, others as IMEI.
			deviceProperties.ESN = util.SetValue(tempDeviceProperties.ESN, (ident.length() < 14 ) ? ident : null);
			deviceProperties.IMEI = util.SetValue(tempDeviceProperties.IMEI, (ident.length() < 14 ) ? null : ident);
			deviceProperties.ExternalStorageEncrypted = util.SetValue(tempDeviceProperties.ExternalStorageEncrypted, (PolicyRegistry.policyManager.isExternalStorageEncrypted()));
			deviceProperties.GoogleClientRegistrationID = PolicyRegistry.settings.GCMRegistrationID.getValue();
			deviceProperties.ICCID = util.SetValue(tempDeviceProperties.ICCID, PolicyRegistry.deviceManager.getIccid());
			deviceProperties.InternalStorageEncrypted = util.SetValue(tempDeviceProperties.InternalStorageEncrypted, PolicyRegistry.policyManager.isInternalStorageEncrypted());
			deviceProperties.IsKNOXActivated = util.SetValue(tempDeviceProperties.IsKNOXActivated, PolicyRegistry.deviceManager.isKnoxActivated());
			deviceProperties.IsRegisteredForMDM = util.SetValue(tempDeviceProperties.IsRegisteredForMDM, PolicyRegistry.policyManager.isRegisteredForMdm());
			deviceProperties.IsRoaming = util.SetValue(tempDeviceProperties.IsRoaming, PolicyRegistry.deviceManager.isRoaming());
			deviceProperties.JailBroken = util.SetValue(tempDeviceProperties.JailBroken, PolicyRegistry.deviceManager.isJailBroken());
			deviceProperties.Manufacturer = util.SetValue(tempDeviceProperties.Manufacturer, PolicyRegistry.deviceManager.getManufacturer());
			deviceProperties.ModelName = util.SetValue(tempDeviceProperties.ModelName, PolicyRegistry.deviceManager.getModelName());
			deviceProperties.OSVersion = util.SetValue(tempDeviceProperties.OSVersion, PolicyRegistry.deviceManager.getOsVersion());
			deviceProperties.OSVersionSDK = util.SetValue(tempDeviceProperties.OSVersionSDK, PolicyRegistry.deviceManager.getOsVersionSdk());
			// A null stored value makes SetValue return the fresh phone number every time,
			// ignoring the snapshot.
			deviceProperties.PhoneNumber = util.SetValue(null, PolicyRegistry.deviceManager.getPhoneNumber());
			deviceProperties.SamsungEnterpriseSdkVersion = util.SetValue(tempDeviceProperties.SamsungEnterpriseSdkVersion, PolicyRegistry.deviceManager.getSamsungEnterpriseSdkVersion());
			float knoxSdkVersion = PolicyRegistry.deviceManager.getSamsungKnoxSdkVersion();
			// A non-positive version is sent as null, e.g. 0 becomes null while 3.0 stays 3.0.
			deviceProperties.SamsungKnoxSdkVersion = util.SetValue(tempDeviceProperties.SamsungKnoxSdkVersion, (knoxSdkVersion <= 0) ? null : Float.valueOf(knoxSdkVersion));
			deviceProperties.WiFiClientAppInstallGuid = util.SetValue(tempDeviceProperties.WiFiClientAppInstallGuid, PolicyRegistry.database.getDeviceUuid());

			// These ownership and identity fields are read fresh on every call without SetValue;
			// AFWEnabled is true when the client is either device owner or profile owner.
			deviceProperties.AFWEnabled = (AndroidWorkPolicy.isDeviceOwner(PolicyRegistry.deviceManager.getContext()) || AndroidWorkPolicy.isProfileOwner(PolicyRegistry.deviceManager.getContext()));
			deviceProperties.DeviceName = PolicyRegistry.deviceManager.getDeviceName();
			deviceProperties.GoogleDeviceID = PolicyRegistry.deviceManager.getGoogleDeviceId();
			deviceProperties.WiFiMACAddress = PolicyRegistry.deviceManager.getWifiMacAddress();
			deviceProperties.DeviceSerial = PolicyRegistry.deviceManager.getDeviceSerial();
			deviceProperties.AndroidKernel = System.getProperty("os.version");
			deviceProperties.AndroidBuildNumber = Build.DISPLAY;
			deviceProperties.DeviceOwnerEnabled = (AndroidWorkPolicy.isDeviceOwner(PolicyRegistry.deviceManager.getContext()));
			deviceProperties.ProfileOwnerEnabled = (AndroidWorkPolicy.isProfileOwner(PolicyRegistry.deviceManager.getContext()));

			// Passcode state is filled only in owner mode; otherwise these fields keep whatever
			// the passed object already held.
			if (deviceProperties.DeviceOwnerEnabled || deviceProperties.ProfileOwnerEnabled) {
				deviceProperties.PasscodeCompliant = PolicyRegistry.policyManager.isPasscodeCompliant();
				deviceProperties.PasscodePresent = PolicyRegistry.policyManager.isPasscodePresent();
			}

			return true;
		} catch (Exception ex) {
			PolicyRegistry.logger.log(tag, Logger.LogLevel.Error, method, ex);
		}
		return false;
	}

	/**
	 * Clears the stored property snapshot and swallows any error, so it can run inside catch
	 * blocks without replacing the exception being handled.
	 */
	private static void resetDeviceProperties() {
		try {
			PolicyRegistry.database.getModelStore(DeviceProperties.class).clear();
		} catch (Exception ex) {
			// Ignored.
		}
	}
}
