/*
 * Receives system and Samsung Knox broadcasts and turns them into device-management work through
 * the shared MdmRuntime state. onReceive hands each intent to a new thread. That thread first asks
 * ApplicationService to start with the START action, waits 1200 ms, then calls handleIntent.
 * handleIntent picks a branch by comparing the action name without regard to case. Boot and
 * own-package-replaced broadcasts restart the service. Knox license and container results update
 * settings flags and the container ID. Package add and remove broadcasts keep the stored
 * application list and owner policies in line. A shortcut broadcast stores a web clip. The static
 * helpers build pending intents and service-start intents.
 */
package com.pelvatix.mdm;

import android.annotation.TargetApi;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;

import com.pelvatix.common.AndroidWorkPolicy;
import com.pelvatix.common.BackgroundTasks;
import com.pelvatix.common.Compliance.SyncMode;
import com.pelvatix.common.ConfigConstants.ConfigKey;
import com.pelvatix.common.JSONWebServices.Models.DevicePolicyAppLock;
import com.pelvatix.common.JSONWebServices.Models.DevicePolicyWebClip;
import com.pelvatix.common.JSONWebServices.Models.GroupsApplication;
import com.pelvatix.common.LicenseHelper;
import com.pelvatix.common.Logger.LogLevel;
import com.pelvatix.common.PolicyRegistry;
import com.pelvatix.mdm.activities.SplashScreenActivity;

/**
 * Responsible for catching application lifecycle intents
 */
@TargetApi(Build.VERSION_CODES.LOLLIPOP)
public class ApplicationServiceManager extends BroadcastReceiver {

	/**
	 * Create service PendingIntent for callback use
	 */
	public static PendingIntent createServicePendingIntent(String strAction) {
		// A null or empty action gives an activity PendingIntent that opens SplashScreenActivity
		// in a fresh task. Any other action gives a service PendingIntent that delivers that
		// action to ApplicationService. Every result uses request code 0, so two service intents
		// differ only by their action, which is part of Intent equality for PendingIntent lookup.
		Intent actionIntent = null;

		if(!TextUtils.isEmpty(strAction)) {
            actionIntent = new Intent(MdmRuntime.appContext, ApplicationService.class);
            actionIntent.setAction(strAction);
		} else {
            // NEW_TASK is needed because the PendingIntent may fire outside an activity, and
            // CLEAR_TASK drops any existing task so the splash screen starts the app from scratch.
            actionIntent = new Intent(MdmRuntime.appContext, SplashScreenActivity.class);
			actionIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            // FLAG_UPDATE_CURRENT makes a matching existing PendingIntent take this intent's flags
            // and extras instead of keeping the old ones.
            return PendingIntent.getActivity(MdmRuntime.appContext, 0, actionIntent, PendingIntent.FLAG_UPDATE_CURRENT);
		}

		// The service PendingIntent is created on the base context of MdmRuntime.appContext, so
		// appContext must be a ContextWrapper or the cast throws ClassCastException.
		return PendingIntent.getService(((ContextWrapper)MdmRuntime.appContext).getBaseContext(), 0, actionIntent, 0);
	}

	/**
	 * Shorthand for startServiceIntent with only an action: no extras and no explicit component.
	 */
	public static ComponentName startServiceWithAction(Context context, String strAction) {
		return startServiceIntent(context, strAction, null, null);
	}

	/**
	 * Builds an explicit intent for ApplicationService and adds each optional part only when it is
	 * present. A non-null comp replaces the target class set in the constructor. The returned
	 * ComponentName comes from Context.startService, which returns null when the service cannot be
	 * found; callers treat null as a failed start.
	 */
	public static ComponentName startServiceIntent(Context context, String strAction, Bundle data, ComponentName comp) {
		Intent intent = new Intent(context, ApplicationService.class);

		if(strAction!=null && !strAction.isEmpty()) {
			intent.setAction(strAction);
		}

		if(data!=null) {
			intent.putExtras(data);
		}

		if(comp!=null) {
			intent.setComponent(comp);
		}

		return context.startService(intent);
	}

	/**
	 * Dispatches one broadcast by action. Any exception thrown anywhere below, including a null
	 * action reaching getAction().toString(), is caught by the outer catch and only logged.
	 */
	private void handleIntent(Context context, Intent intent) {
		try {
			Log.i("Service Intent", intent.getAction().toString());

			ComponentName comp = null;
			// Boot-completed and own-package-replaced take the final else branch, which restarts
			// the service; every other action goes through the chain below.
			if((!intent.getAction().equalsIgnoreCase(Intent.ACTION_BOOT_COMPLETED))
				&& (!intent.getAction().equalsIgnoreCase(Intent.ACTION_MY_PACKAGE_REPLACED))) {

				if(intent.getAction().equalsIgnoreCase("com.samsung.android.knox.intent.action.KNOX_LICENSE_STATUS")){
					String error = intent.getStringExtra("com.samsung.android.knox.intent.extra.KNOX_LICENSE_STATUS");
					// The error code and result type both default to 1 when the extra is absent;
					// only the error code is used, in the device status message.
					int errorCode = intent.getIntExtra("com.samsung.android.knox.intent.extra.KNOX_LICENSE_ERROR_CODE", 1);
					int errorType = intent.getIntExtra("com.samsung.android.knox.intent.extra.KNOX_LICENSE_RESULT_TYPE", 1);
					MdmRuntime.getLogger().log("ApplicationServiceManager", LogLevel.Info, "KNOX ELM intent result: " + error);
					
					// On failure the SAFE state goes back to pending and not activated, and the
					// device reports the error, so a later success broadcast can finish
					// activation.
					if(error.equalsIgnoreCase("fail")){
						MdmRuntime.getLogger().log("ApplicationServiceManager", LogLevel.Error, "Intent ACTION_LICENSE_STATUS (ELM) returned FAIL code");
						MdmRuntime.getSettings().SAFEPending.setValue(true);
						MdmRuntime.getSettings().SAFEActivated.setValue(false);
						MdmRuntime.getDevice().updateStatus("Samsung KNOX license error", false, "SAMSUNG_KNOX", "Failed to verify Samsung KNOX license.  Error code:" + errorCode);
						return;
					}
					// Activation completes here only on Knox SDK version 2 or later and only while
					// SAFEPending is set. A success broadcast that arrives when nothing is pending
					// changes nothing.
					if(MdmRuntime.getDevice().getSamsungKnoxSdkVersion() >= 2){
						if(MdmRuntime.getSettings().SAFEPending.getValue()){
							MdmRuntime.getLogger().log("ApplicationServiceManager", LogLevel.Info, "KNOX ELM license activation successful, creating container");
							MdmRuntime.getSettings().KNOXActivationPending.setValue(false);
							MdmRuntime.getSettings().SAFEPending.setValue(false);
							MdmRuntime.getSettings().SAFEActivated.setValue(true);
							
							// A stored container ID of -1 means no container exists yet.
							// Integer.valueOf throws on a non-numeric setting, which lands in the
							// outer catch.
							int containerId = Integer.valueOf(MdmRuntime.getDatabase().getSetting(ConfigKey.SET_KnoxContainerID));
							if(containerId == -1){
								ContainerManager.createContainer();
							}
							LicenseHelper.setActivated(true);
						}
					}
					return;
				}
				else if(intent.getAction().equalsIgnoreCase("edm.intent.action.license.status"))
				{
					MdmRuntime.getLogger().log("ApplicationServiceManager", LogLevel.Debug, "Received KNOX ELM intent ACTION_LICENSE_STATUS");
					Bundle extras = intent.getExtras();
					// This branch handles the older license action. Here
					// LicenseHelper.setActivated runs on every non-fail result, even below SDK
					// version 2, unlike the branch above.
					String error = extras.getString("edm.intent.extra.license.status");
					MdmRuntime.getLogger().log("ApplicationServiceManager", LogLevel.Info, "KNOX ELM intent result: " + error);
					
					if(error.equals("fail"))
					{
						MdmRuntime.getLogger().log("ApplicationServiceManager", LogLevel.Error, "Intent ACTION_LICENSE_STATUS (ELM) returned FAIL code");
						// Failure handling for this older action is delegated to ContainerManager
						// instead of setting the flags inline.
						ContainerManager.handleLicenseFailure();
					}
					else
					{
						if(MdmRuntime.getDevice().getSamsungKnoxSdkVersion() >= 2){
							MdmRuntime.getLogger().log("ApplicationServiceManager", LogLevel.Info, "KNOX ELM license activation successful, creating container");
							MdmRuntime.getSettings().KNOXActivationPending.setValue(false);
							MdmRuntime.getSettings().SAFEPending.setValue(false);
							MdmRuntime.getSettings().SAFEActivated.setValue(true);
							
							int containerId = Integer.valueOf(MdmRuntime.getDatabase().getSetting(ConfigKey.SET_KnoxContainerID));
							if(containerId == -1){
								ContainerManager.createContainer();
							}
						}
						LicenseHelper.setActivated(true);
					}
					return;
				}
				else if(intent.getAction().equalsIgnoreCase("com.samsung.knox.container.creation.status"))
				{
					MdmRuntime.getLogger().log("ApplicationServiceManager", LogLevel.Debug, "Received KNOX intent CONTAINER_CREATION_STATUS");
					Bundle extras = intent.getExtras();
					// The "code" extra carries the new container ID when positive and a Knox error
					// code when negative; getInt returns 0 if the extra is missing.
					int contId = extras.getInt("code");

					MdmRuntime.getLogger().log("ApplicationServiceManager", LogLevel.Info, "KNOX Intent CONTAINER_CREATION_STATUS returns code: " + contId);


					// Only positive codes are stored as the container ID. Codes -1017 and -1011
					// trigger another creation attempt, and any other value, zero included, is
					// only logged.
					if(contId > 0) {

						// KNOX - Set Knox Container ID
						MdmRuntime.getDatabase().setSetting(ConfigKey.SET_KnoxContainerID, Integer.toString(contId), false);
						MdmRuntime.getLogger().log("ApplicationServiceManager", LogLevel.Info, "Successfully created KNOX container, result code " + contId);


						// Initialization runs only when the in-memory container ID is still -1, so
						// a second success broadcast does not initialize twice.
						if (MdmRuntime.knoxContainerId == -1) {
							ContainerManager.initializeContainer();
						}
					} else if(contId == -1017) {
						// KNOX - ERROR_USER_EXITED_EARLY
						MdmRuntime.getLogger().log("ApplicationServiceManager", LogLevel.Warn, "Knox container creation exited early by user, attempting creation again");
						ContainerManager.createContainer();
					} else if(contId == -1011) {
                        // KNOX - ERROR_FILESYSTEM_ERROR
						MdmRuntime.getLogger().log("ApplicationServiceManager", LogLevel.Warn, "***KNOX CONTAINER CREATION FAILED WITH ERROR_FILESYSTEM_ERROR");
						// Retry container creation
						ContainerManager.createContainer();
					}

				} else if(intent.getAction().equalsIgnoreCase("edm.intent.action.EXCHANGE_ACCOUNT_ADD_RESULT")) {
					MdmRuntime.getLogger().log("ApplicationServiceManager", LogLevel.Debug, "Received KNOX add Exchange account result intent");

					Bundle extras = intent.getExtras();
					// The Exchange and email account result branches only log the outcome and
					// change no state.
					String status = extras.getString("status");
					String email = extras.getString("email_id");
					MdmRuntime.getLogger().log("ApplicationServiceManager", LogLevel.Debug, "KNOX Exchange account result for address " + email + " - status " + status);
				} else if(intent.getAction().equalsIgnoreCase("edm.intent.action.EMAIL_ACCOUNT_ADD_RESULT")) {
					MdmRuntime.getLogger().log("ApplicationServiceManager", LogLevel.Debug, "Received KNOX add email account result intent");

					Bundle extras = intent.getExtras();
					int status = extras.getInt("result");
					String email = extras.getString("email_id");
					MdmRuntime.getLogger().log("ApplicationServiceManager", LogLevel.Debug, "KNOX email account result for address " + email + " - status " + status);
				} else if(intent.getAction().equalsIgnoreCase("edm.intent.application.action.prevent.start")) {
					// A blocked launch is only logged.
					String packageName = intent.getExtras().getString("application_package_name");
					MdmRuntime.getLogger().log("ApplicationServiceManager", LogLevel.Warn, "KNOX Prevented start of application: " + packageName);
				} else if(intent.getAction().equalsIgnoreCase("edm.intent.action.enable.kiosk.mode.result")) {
					int result = intent.getExtras().getInt("edm.intent.extra.kiosk.mode.result");
					// Result 0 means the kiosk change succeeded; any other value is logged as a
					// warning and nothing else happens.
					if(result == 0) {
						DevicePolicyAppLock lock = MdmRuntime.getDatabase().getModelStore(DevicePolicyAppLock.class).get();
						MdmRuntime.getLogger().log("ApplicationServiceManager", LogLevel.Info, "Successfully enabled kiosk mode.");
						if(PolicyRegistry.kioskEnabled) {
							PolicyRegistry.kioskEnabled = false;
						}
					} else {
						MdmRuntime.getLogger().log("ApplicationServiceManager", LogLevel.Warn, "Unable to enable kiosk mode - result " + result);
					}
				} else if(intent.getAction().equalsIgnoreCase("edm.intent.action.disable.kiosk.mode.result")) {
					int result = intent.getExtras().getInt("edm.intent.extra.kiosk.mode.result");
					if(result == 0) {
						// After kiosk mode is disabled, a set kioskEnabled flag means a launcher
						// should stay, so only its data is refreshed. A cleared flag means the
						// launcher is removed. Both steps need an initialized runtime.
						if(PolicyRegistry.kioskEnabled) {
							MdmRuntime.getLogger().log("ApplicationServiceManager", LogLevel.Info, "Kiosk mode disabled - updating launcher...");
							if(MdmRuntime.isInitialized()) {
								context.getContentResolver().notifyChange(PolicyDataProvider.contentUri, null);
							}
						} else {
							MdmRuntime.getLogger().log("ApplicationServiceManager", LogLevel.Info, "Kiosk mode disabled - uninstalling launcher...");
							if(MdmRuntime.isInitialized()) {
								ContainerManager.uninstallLauncher();
							}
						}
					} else {
						MdmRuntime.getLogger().log("ApplicationServiceManager", LogLevel.Warn, "Unable to remove kiosk mode - result code " + result);
					}
				} else if(intent.getAction().equalsIgnoreCase(Intent.ACTION_PACKAGE_ADDED) || intent.getAction().equalsIgnoreCase(Intent.ACTION_PACKAGE_REPLACED)) {
					try {
						// The package name is the scheme-specific part of the "package:" data URI
						// that these broadcasts carry.
						String package_name = intent.getData().getSchemeSpecificPart();

						Log.d("AppServiceManager","Received add/update callback for"+package_name);

						// An add or replace of this app's own package may arrive before the
						// runtime exists. It initializes the runtime and restarts the service,
						// then opens the launch activity if setup has not finished.
						if(!TextUtils.isEmpty(package_name)
							&& package_name.equalsIgnoreCase(context.getPackageName())) {

							Log.d("AppServiceManager","Received update callback.");

							if(!MdmRuntime.isInitialized()) {
								MdmRuntime.initialize(context);


								ComponentName compName = new ComponentName(context.getPackageName(), ApplicationService.class.getName());
	                            ComponentName componentName = startServiceIntent(context, null, null, compName);
	                            if(componentName == null) {
	                            	try {
								        new LogReporter().report("ApplicationServiceManager", "Could not start service " + compName.toString(), null);
								    } catch(Exception e2) { }
	                            }
							}

							if(!MdmRuntime.getSettings().HasInitialized.getValue()) {
		                        //kick off launch activity
								Intent launch = new Intent("android.intent.category.LAUNCHER");
								launch.setClassName(context.getPackageName(), "com.pelvatix.mdm.activities.LaunchActivity");
								launch.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
								context.startActivity(launch);
							}

						} else if (MdmRuntime.isInitialized() &&  (package_name != null && !package_name.equals(""))) {
								MdmRuntime.getLogger().log("ApplicationServiceManager", LogLevel.Debug, "Received PACKAGE_ADDED intent for package " + package_name);
                                    if (MdmRuntime.getDatabase().getApplication(package_name) != null) {
                                        GroupsApplication theNewApp = MdmRuntime.getDatabase().getApplication(package_name);

                                        MdmRuntime.getDatabase().saveApplication(theNewApp);

                                        // Marking the app installed by SysID records the state the
                                        // install status below reports.
                                        MdmRuntime.getDatabase().markApplicationInstalled(theNewApp.SysID);

                                        // A status line is posted only for apps with a file path.
                                        if (!TextUtils.isEmpty(theNewApp.FilePath)) {
                                            MdmRuntime.getDevice().updateStatus("     " + theNewApp.AppName + " Installed", true, package_name, "");
                                        }

                                        // For a mandatory app, uninstall is blocked, which needs
                                        // device-owner or profile-owner rights. App restrictions
                                        // are then reapplied for every known app under the same
                                        // rights.
                                        if (theNewApp.Mandatory) {
                                            if (AndroidWorkPolicy.isDeviceOwner(MdmRuntime.appContext) || AndroidWorkPolicy.isProfileOwner(MdmRuntime.appContext)) {
                                                AndroidWorkPolicy.setUninstallBlocked(MdmRuntime.appContext, DeviceAdminReceiver.getComponentName(MdmRuntime.appContext), theNewApp.Identifier, true);
                                            }
                                        }

                                        if (AndroidWorkPolicy.isDeviceOwner(MdmRuntime.appContext) || AndroidWorkPolicy.isProfileOwner(MdmRuntime.appContext)) {
                                            AndroidWorkPolicy.applyAppRestrictions(MdmRuntime.appContext, DeviceAdminReceiver.getComponentName(MdmRuntime.appContext));
                                        }

                                        // If the installed app is the locked app, apply the lock and optionally go home
                                        try {
                                            String lockedApp = MdmRuntime.getDatabase().getModelStore(DevicePolicyAppLock.class).get().Identifier;
                                            // Kiosk enforcement runs only if the installed app
                                            // matches the locked identifier, ignoring case, and
                                            // setup has finished.
                                            if (!TextUtils.isEmpty(lockedApp) && lockedApp.compareToIgnoreCase(theNewApp.Identifier) == 0
                                                    && MdmRuntime.getSettings() != null && MdmRuntime.getSettings().HasInitialized.getValue()) {
                                                if (MdmRuntime.getVendorPolicy() != null) MdmRuntime.getVendorPolicy().enforceKioskPolicy(lockedApp);
                                                Boolean autoStart = MdmRuntime.getDatabase().getModelStore(DevicePolicyAppLock.class).get().AutoStart;
                                                // A null AutoStart counts as true: only an explicit
                                                // false skips the jump to the home screen.
                                                if (autoStart != null && !autoStart) {
                                                    return;
                                                }
                                                // Starting HOME with CLEAR_TASK and NO_HISTORY
                                                // brings up the launcher without keeping this intent
                                                // in history.
                                                Intent home = new Intent("android.intent.action.MAIN");
                                                home.addCategory("android.intent.category.HOME");
                                                home.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_NO_HISTORY | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                                                context.startActivity(home);
                                            }
                                        } catch (Exception lockEx) {
                                            MdmRuntime.getLogger().log("ApplicationServiceManager", LogLevel.Error, "onReceive PACKAGE_ADDED app lock", lockEx);
                                        }
                                    }
						}
					} catch (Exception pEx) {
						MdmRuntime.getLogger().log("ApplicationServiceManager", LogLevel.Error, "onReceive PACKAGE_ADDED", pEx);
					}
					
				} else if(intent.getAction().equalsIgnoreCase(Intent.ACTION_PACKAGE_FULLY_REMOVED)) {
					try {
						String packageName = intent.getData().getSchemeSpecificPart();
						if(packageName != null && !packageName.equals("")) {
							MdmRuntime.getLogger().log("ApplicationServiceManager", LogLevel.Debug, "Received PACKAGE_FULLY_REMOVED intent for package " + packageName);
							
							// The loop stops at the first entry whose identifier matches, ignoring
							// case, and removes it by the package name exactly as received.
							for(GroupsApplication grpApp : MdmRuntime.getDatabase().getApplications()){
								if(grpApp.Identifier.equalsIgnoreCase(packageName)){
									MdmRuntime.getDatabase().removeApplication(packageName);
									break;
								}
							}
							
							// Compliance sync (notify only) and background tasks run after a
							// removal only once setup has finished.
							if(MdmRuntime.getSettings().HasInitialized.getValue()) {
								MdmRuntime.getCompliance().sync(SyncMode.NotifyOnly);
								BackgroundTasks.run(true);
							}
						}
					} catch (Exception pEx) {
						MdmRuntime.getLogger().log("ApplicationServiceManager", LogLevel.Error, "onReceive PACKAGE_FULLY_REMOVED", pEx);
					}
				} else if(intent.getAction().equalsIgnoreCase("com.pelvatix.mdm.shorcutadded")) {
					//add it to the db
					DevicePolicyWebClip pkg = new DevicePolicyWebClip();
					// The clip is saved only when a SysID extra is present. Missing Version and
					// SysID default to 0, and Shortcut defaults to true.
					if(intent.hasExtra("SysID")) {
						pkg.Icon = intent.getStringExtra("Icon");
						pkg.Label = intent.getStringExtra("Label");
						pkg.Version = intent.getIntExtra("Version", 0);
						pkg.SysID = intent.getIntExtra("SysID", 0);
						pkg.URL = intent.getStringExtra("URL");
						pkg.Shortcut = intent.getBooleanExtra("Shortcut", true);
						MdmRuntime.getDatabase().saveUrlBookmark(pkg);
					}

					MdmRuntime.getLogger().log("ApplicationServiceManager", LogLevel.Error, "onReceive SHORTCUT_ADDED");

					// On Android 8.0 (API 26) and later the clip is pinned again. This runs
					// whether or not the clip was filled from extras.
					if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
						//reapply shortcut command on Oreo
						MdmRuntime.getDevice().pinWebClip(pkg);
					}

				}

			} else {
                // The component is named explicitly from this app's package and the service class,
                // then started without an action.
                comp = new ComponentName(context.getPackageName(), ApplicationService.class.getName());

                ComponentName componentName = startServiceIntent(context, null, null, comp);


                // Admin state is refreshed only when this app is device owner or profile owner.
                if (AndroidWorkPolicy.isDeviceOwner(context) || AndroidWorkPolicy.isProfileOwner(context)) {
					DeviceAdminReceiver.refreshAdminState(context);
				}

                // we couldn't start the service.
                if (componentName == null) {
                    try {
						new LogReporter().report("ApplicationServiceManager", "Could not start service " + comp.toString(), null);
					} catch(Exception e) { }
                }

            }
		} catch (Exception ex) {
			MdmRuntime.getLogger().log("ApplicationServiceManager", LogLevel.Debug, "handleMessage", ex);
		}
	}

	@Override
	public void onReceive(final Context context, final Intent intent){
		try {
			new Thread() {
				public void run() {
					try {
						// The service is asked to start with the START action, and handling waits
						// 1200 ms after that request. Failures on the thread are only logged.
						startServiceWithAction(context, ApplicationService.Actions.START);
						Thread.sleep(1200);

						handleIntent(context, intent);
					} catch(Exception ex) {
						Log.e("AppSvrMngr", "onReceive: ", ex);
					}
				}
			}.start();
		} catch(Exception ex) {
			Log.e("AppSvrMngr", "onReceive: ", ex);
		}
	}

}
