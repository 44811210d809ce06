/*
 * Shows an installation checklist while the install manager works through the enrollment steps,
 * and reacts to the progress broadcasts it sends. onCreate registers progressReceiver for the
 * local "com.pelvatix.mdm.installprogress" action. When the app is profile or device owner and the
 * list is empty, it also seeds six steps. onStart either starts the install or reports completion.
 * Each broadcast names a step and carries its state, display text and error; the receiver updates
 * or appends the matching entry, retries the Google token request, asks for device administrator
 * rights, shows an error panel with a retry button, and on "InstallComplete" saves the log lines
 * and finishes. The step list, list view and retry counter are static, so they outlive a single
 * activity instance.
 */
package com.pelvatix.mdm.activities;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.PendingIntent;
import android.app.admin.DevicePolicyManager;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.pelvatix.common.AndroidWorkPolicy;
import com.pelvatix.common.ConfigConstants.ConfigKey;
import com.pelvatix.common.DateUtils;
import com.pelvatix.common.Logger.LogLevel;
import com.pelvatix.mdm.DeviceAdminReceiver;
import com.pelvatix.mdm.MdmRuntime;
import com.pelvatix.mdm.R;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

/**
 * This Activity will be shown to the user during install any error that the Agent faces 
 * during the process is displayed to the user so as to take some action.
 *
 */
public class DeviceInstallActivity extends AppCompatActivity{
	/**
	 * Registers the progress receiver and wires the retry button before the early returns below,
	 * so every instance listens for broadcasts even when it does not build the checklist. Any
	 * exception is logged and leaves the activity partly set up.
	 */
	@Override
	/**
	 * Initialize the UI 
	 */
	public void onCreate(Bundle savedInstanceState) {
		try
		{
			super.onCreate(savedInstanceState);
			activity = this;
			DeviceAdminReceiver.initialize(MdmRuntime.appContext.getApplicationContext());	
			Intent i = getIntent();
			if(i!=null)
				inSetupMode = i.getBooleanExtra("In_Setup", false);
			
			setContentView(R.layout.device_installer);
			if(getResources().getBoolean(R.bool.isTab))
				setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
			else
				setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
			activity = this;
			Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
			toolbar.setTitle("");
			
			listView = (ListView) findViewById(R.id.device_install_list);
			installErrorMsgView = (TextView) findViewById(R.id.txtInstallErrorMsg);
			errorLabelView = (TextView) findViewById(R.id.txtErrorLabel);
			installErrorView = (LinearLayout) findViewById(R.id.InstallErrorView);
			// The flag keeps the same receiver from being registered twice. refreshUI checks it
			// too, and onDestroy clears it after unregistering.
			if (!this.receiverRegistered) {
				LocalBroadcastManager.getInstance(this).registerReceiver(
						this.progressReceiver,
						new IntentFilter("com.pelvatix.mdm.installprogress"));
			}
			receiverRegistered = true;
			retryButton = (Button) findViewById(R.id.btnRetryInstall);
			// Clears RegistrationAttempted and the token retry counter, then calls retryInstall on
			// a new thread so this work stays off the main thread. The receiver replaces this
			// listener whenever a broadcast carries an error.
			retryButton.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				try {
					installErrorView.setVisibility(View.GONE);
					new Thread()
					{
						public void run(){
							MdmRuntime.getSettings().RegistrationAttempted.setValue(false);
							retryCount = 0;
							MdmRuntime.getInstallManager().retryInstall();
						}
					}.start();
				} catch (Exception ex) {
					MdmRuntime.getLogger().log(TAG, LogLevel.Error,
							"Failed to retry install", ex);
				}
			}
			});
			// The checklist is seeded only for a profile or device owner; otherwise items keeps
			// whatever it already holds and no adapter is set here.
			if (!AndroidWorkPolicy.isProfileOwner(this) && !AndroidWorkPolicy.isDeviceOwner(this))
				return;
			// items is static, so a recreated activity finds the steps left by an earlier instance
			// and skips seeding instead of adding duplicates. The adapter is then set by the next
			// progress broadcast.
			if(!items.isEmpty())
				return;

			// Steps are listed in display order. Their names are the keys that progress broadcasts
			// match exactly, case included, through InstallItem.equals.
			InstallItem portalItem = new InstallItem();
			portalItem.success = false;
			portalItem.name = "PORTALCHECK";
			portalItem.message = "Connecting to management portal";
			items.add(portalItem);
			
			InstallItem tokenItem = new InstallItem();
			// The token step starts checked when a registration id is already stored.
			tokenItem.success = !TextUtils.isEmpty(MdmRuntime.getSettings().GCMRegistrationID.getValue());
			tokenItem.name = "GCM_TOKEN";
			tokenItem.message = "Requesting Google device token";
			items.add(tokenItem);
			
			InstallItem registerItem = new InstallItem();
			registerItem.success = false;
			registerItem.name = "REGISTRATION";
			registerItem.message = "Waiting to register";
			items.add(registerItem);
			InstallItem postItem = new InstallItem();
			postItem.success = false;
			postItem.name = "postdata";
			postItem.message = "Posting device data";
			items.add(postItem);
			InstallItem downloadItem = new InstallItem();
			downloadItem.success = false;
			downloadItem.name = "downloadsettings";
			downloadItem.message = "Waiting to download settings";
			items.add(downloadItem);
			InstallItem updateItem = new InstallItem();
			updateItem.success = false;
			updateItem.name = "applysettings";
			updateItem.message = "Waiting to apply settings";
			items.add(updateItem);
			// The adapter keeps its own copy of the list, so later changes to items appear only
			// after a new adapter is built.
			adapter = new DeviceListAdapter(MdmRuntime.appContext,
					R.layout.device_install_item, items);
			listView.setAdapter(adapter);
			adapter.notifyDataSetChanged();
			}
			catch(Exception e)
			{
				MdmRuntime.getLogger().log(TAG, LogLevel.Error,
						"onCreate", e);
			}
		}
	
	/**
	 * Set once by the receiver so the delayed startRegistration call is scheduled at most once;
	 * nothing in this class resets it.
	 */
	public static boolean	registrationStarted = false;

	/*
	 * (non-Javadoc)
	 * 
	 * @see android.app.Activity#onDestroy()
	 */
	@Override
	protected void onDestroy() {
		super.onDestroy();
		try
		{
			
			// Mirrors the registration in onCreate. Clearing the flag lets refreshUI register
			// again on a later call.
			LocalBroadcastManager.getInstance(this).unregisterReceiver(this.progressReceiver);

			receiverRegistered = false;
		}
		catch(Exception e)
		{
			MdmRuntime.getLogger().log(TAG, LogLevel.Error,
					"onStop", e);
		}
		

	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see android.app.Activity#onNewIntent(android.content.Intent)
	 */
	@Override
	protected void onNewIntent(Intent intent) {
		try
		{
			super.onNewIntent(intent);
			// An intent delivered to the running activity resumes the install instead of starting
			// it again.
			MdmRuntime.getInstallManager().resumeInstall();
		}
		catch(Exception e)
		{
			MdmRuntime.getLogger().log(TAG, LogLevel.Error,
					"onNewIntent", e);
		}
		
	}

	/*
	 * (non-Javadoc)
	 * @see android.app.Activity#onActivityResult(int, int,
	 * android.content.Intent)
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {

		// Handles the result of the prompt launched by requestDeviceAdmin; requestCode is not
		// checked. On OK, the adminsetting broadcast marked checked makes the receiver clear
		// adminPending. On cancel the prompt reopens, so the user cannot move past this step
		// without granting; other result codes do nothing.
		if (resultCode == RESULT_OK) {
			// The user enabled Device Administrator Access
			MdmRuntime
					.getInstallManager()
					.reportProgress("Downloading Settings", false,
							"downloadsettings", "");
			MdmRuntime.getInstallManager().reportProgress("Applying Settings", false, "applysettings", "");
			MdmRuntime.getInstallManager().reportProgress("Device Administrator", true, "adminsetting", "");

		} else if (resultCode == RESULT_CANCELED) {
			// The user pressed Cancel, so ask for Device Administrator Access again.
			requestDeviceAdmin();
		}
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see android.app.Activity#onStart()
	 */
	@Override
	protected void onStart()
	{
		super.onStart();
		try {
			// Runs on every onStart. An initialized device gets an InstallComplete report, which
			// makes the receiver finish; otherwise the install starts, so returning to this screen
			// triggers it again.
			if (MdmRuntime.getSettings().HasInitialized.getValue()) {
				MdmRuntime
						.getInstallManager()
						.reportProgress("Installation complete", true,
								"InstallComplete", "");
			} else {
				MdmRuntime.getInstallManager().startInstall();
			}
		}catch(Exception e) {
			MdmRuntime.getLogger().log(TAG, LogLevel.Error,
					"onStart", e);
		}
		
	}

	private TextView installErrorMsgView = null;
	private LinearLayout installErrorView = null;
	private TextView errorLabelView = null;
	private Button retryButton = null;
	/**
	 * Set from the In_Setup extra. For a profile owner it makes completion schedule the splash
	 * screen by alarm and suppresses the home screen.
	 */
	private boolean inSetupMode = false;
	/**
	 * One line per broadcast. On completion and on every error, the lines are joined with newlines
	 * and saved to the install log store.
	 */
	private List<String> logLines = new ArrayList<String>();
	/**
	 * Only the timestamp, message and error are written; name and success are ignored. With
	 * message "Posting device data" and error "timeout", the line is timestamp, tab, message, tab,
	 * "timeout"; with no error it ends in a tab.
	 */
	private void appendLog(String name, boolean success, String message, String error) {
		String logMsg = DateUtils.formatNow("yyyy-MM-dd HH:mm:ss");
		if(TextUtils.isEmpty(error)) {
			logMsg = String.format("%s\t%s\t",logMsg,message );
		}else{
			logMsg = String.format("%s\t%s\t%s",logMsg,message,error );
		}
		logLines.add(logMsg);
	}
	/**
	 * This BroadcastReceiver receives the broadcast for progressdata
	 * from it gets the message name which is the status message for an action
	 * It is used to show the user the progress of activtion
	 */
	private BroadcastReceiver progressReceiver = new BroadcastReceiver() {
		// Handles one step update per broadcast. Special steps (work profile, Google token,
		// REFRESH, InstallComplete, adminsetting) are handled first. The step is then merged into
		// items, any error is shown, and the list is rebuilt.
		@Override
		public void onReceive(Context context, Intent intent) {
			try {
				String name = intent.getStringExtra("ItemName");
				boolean success = intent.getBooleanExtra("ItemState", false);
				String message = intent.getStringExtra("ItemDisplay");
				String error = intent.getStringExtra("ItemErrorMsg");
				
				// A missing error becomes "" so the compareToIgnoreCase and length checks below
				// never run on null.
				if (TextUtils.isEmpty(error)) {
					error = "";
				}
				InstallItem item = new InstallItem();
				item.success = success;
				item.name = TextUtils.isEmpty(name) ? "" : name;
				item.message = TextUtils.isEmpty(message) ? "" : message;
				appendLog(name,success,message,error);
				// Each broadcast hides the error panel first; it reappears only if this broadcast
				// carries an error.
				installErrorView.setVisibility(View.GONE);
				// For the work-profile registration message, success waits for the profile to
				// exist. Failure calls startRegistration(true) after 5000 ms, but only the first
				// time, guarded by registrationStarted.
				if (item.name
						.compareToIgnoreCase("REGISTRATION") == 0
						&& item.message
								.compareToIgnoreCase("Setting up Android For Work Profile") == 0) {
					if (item.success) {
						// The Handler is created on the thread running onReceive. After 3000 ms
						// its runnable looks once a second, posting itself again, until a work
						// profile exists, then opens the splash screen.
						final Handler handler = new Handler();
									// Added straight to items, so the entry shows when the adapter
									// is rebuilt at the end of this call.
									InstallItem portalItem = new InstallItem();
									portalItem.success = false;
						portalItem.name = "CONTAINTERREADY";
						portalItem.message = "Waiting for work profile to be ready...";
									items.add(portalItem);
						
						handler.postDelayed(new Runnable() {

							@Override
							public void run() {
								// First check after 3000 ms, then once every 1000 ms with no upper
								// limit, until getWorkProfile returns a profile.
								if (AndroidWorkPolicy.getWorkProfile(activity) == null) {
									handler.postDelayed(this, 1000);
									return;
								}
								Intent splashIntent = new Intent(activity,
										SplashScreenActivity.class);
								splashIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
								activity.startActivity(splashIntent);
							}
						}, 3000);
					}
					else if(registrationStarted == false)
					{
						// Set before posting, so another failure within the 5000 ms window does
						// not schedule a second call.
						registrationStarted = true;
					new Handler().postDelayed(new Runnable() {

						@Override
						public void run() {
							MdmRuntime.getInstallManager().startRegistration(true);
						}
					}, 5000);
					}
				}
				if (item.name
						.compareToIgnoreCase("REGISTRATION") == 0
						&& !item.success) {
					item.message.compareToIgnoreCase("Registering....");
				}

				// A failed token request is retried up to 15 times. From retryCount 7, 7 % 5 = 2,
				// so the loop adds three more " ." to the first one, giving four dots after the
				// message. Each retry runs on a one-thread scheduler 5 seconds later. shutdown
				// still lets the delayed task run, and that task increments retryCount afterwards.
				if (item.name
						.compareToIgnoreCase("GCM_TOKEN") == 0 && !item.success && error.compareToIgnoreCase("failed") == 0) {
					// Once the limit is reached, the panel is shown and the button restarts the
					// whole install with startInstall. The early return skips the list update for
					// this broadcast.
					if (retryCount >= 15) {
						installErrorView.setVisibility(View.VISIBLE);
						errorLabelView.setText(item.message);
						installErrorMsgView
								.setText("Failed to obtain google token.");
						retryButton.setOnClickListener(new OnClickListener() {
							public void onClick(View v) {
								try {
									installErrorView.setVisibility(View.GONE);

									new Thread() {
										public void run() {
											retryCount = 0;
											MdmRuntime.getSettings().RegistrationAttempted.setValue(false);
											MdmRuntime.getInstallManager().startInstall();
										}
									}.start();
								} catch (Exception ex) {
								}
							}
						});
						return;
					} else {
						String retry = " .";
						for (int i = 0; i <= retryCount % 5; i++) {
							retry += " .";
						}
						item.message = item.message + retry;
						ScheduledExecutorService scheduler = new ScheduledThreadPoolExecutor(
								1);
						scheduler.schedule(new Runnable() {
							public void run() {
								MdmRuntime.getInstallManager().requestGcmToken();
								retryCount++;
							}
						}, 5, TimeUnit.SECONDS);
						scheduler.shutdown();
						// a token request that is being retried is not shown as an error
						error = "";
					}
				} else if (item.name
						.compareToIgnoreCase("GCM_TOKEN") == 0 && item.success && (retryCount >= 1 || !TextUtils.isEmpty(MdmRuntime.getSettings().GCMRegistrationID.getValue()))) {
					// After a token success that needed a retry, or with a stored id, the counter
					// is reset and the install restarts from the beginning.
					retryCount = 0;
					MdmRuntime.getInstallManager().startInstall();
				}
				// REFRESH, sent by refreshUI, only rebuilds the list from items. It returns before
				// the merge, so it never becomes a list entry.
				if (item.name.compareToIgnoreCase("REFRESH") == 0) {
					adapter = new DeviceListAdapter(MdmRuntime.appContext,
							R.layout.device_install_item, items);
					listView.setAdapter(adapter);
					adapter.notifyDataSetChanged();
					return;
				}

				// indexOf uses InstallItem.equals, which compares names case-sensitively, so
				// "postdata" and "PostData" would be two separate entries.
				int idx = items.indexOf(item);
				// For a profile owner the log is saved early, then the receiving thread sleeps one
				// second before completion is handled.
				if (item.name.compareToIgnoreCase("InstallComplete") == 0 && AndroidWorkPolicy.isProfileOwner(MdmRuntime.appContext)) {
					MdmRuntime.getInstallLogStore().save(TextUtils.join("\n", logLines));
					try {Thread.sleep(1000);}catch(InterruptedException I) {}
				}
				// Completion with no admin request pending. The error field acts as an
				// instruction: "Close" cancels and finishes; empty opens the splash screen and
				// returns RESULT_OK; any other text opens the home screen, except for a profile
				// owner in setup mode, and returns RESULT_OK.
				if (item.name.compareToIgnoreCase("InstallComplete") == 0
						&& !adminPending) {
					MdmRuntime.getInstallLogStore().save(TextUtils.join("\n", logLines));
					retryButton.setVisibility(View.GONE);
					if (error != null
							&& error.compareToIgnoreCase("Close") == 0) {
						Intent resultintent = new Intent();
						activity.setResult(Activity.RESULT_CANCELED,
								resultintent);
						finish();
						return;
					} else if (error == null || error.length() == 0) {
						Intent splashIntent = new Intent(context,
								SplashScreenActivity.class);
						splashIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
						// If the process is being set up from setup wizard,
						// target to the setup wizard and exit
						if (inSetupMode
								&& AndroidWorkPolicy
										.isProfileOwner(activity
												.getApplicationContext())) {
							// the Splash Screen is started by an alarm
							// a while after this activity has finished
							MdmRuntime
									.getDatabase()
									.setSetting(ConfigKey.SET_ConfigurationLastUpdatedMillis,
											"0",
											false);

							// setFlags replaces the earlier NEW_TASK, so this intent carries only
							// REORDER_TO_FRONT.
							splashIntent.setAction(Intent.ACTION_MAIN);
							splashIntent.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);

							PendingIntent splashPendingIntent = PendingIntent
									.getActivity(
											activity
													.getApplicationContext(),
											0, splashIntent, 0);

							AlarmManager alarmManager = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
							// Ten seconds from now in wall-clock time. RTC does not wake the
							// device, so the alarm may fire later if it is asleep.
							long splashTime = System.currentTimeMillis() + 10000;
							alarmManager.set(AlarmManager.RTC, splashTime,
									splashPendingIntent);
						} else
						{
							startActivity(splashIntent);
						}

						Intent resultintent = new Intent();
						activity.setResult(Activity.RESULT_OK,
								resultintent);
						finish();
					} else {
						Intent homeintent = new Intent(Intent.ACTION_MAIN);
						homeintent.addCategory(Intent.CATEGORY_HOME);
						homeintent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
						if (!(inSetupMode && AndroidWorkPolicy.isProfileOwner(
								MdmRuntime.appContext))) {
							startActivity(homeintent);
						}
						Intent resultintent = new Intent();
						activity.setResult(Activity.RESULT_OK,
								resultintent);
						finish();
					}
					return;
				} else if (item.name.compareToIgnoreCase("InstallComplete") == 0
						&& adminPending) {
					// While admin approval is pending, only "Close" finishes the activity. Any
					// other completion is ignored until a successful adminsetting clears
					// adminPending.
					if (error != null
							&& error.compareToIgnoreCase("Close") == 0) {
						Intent resultintent = new Intent();
						activity.setResult(Activity.RESULT_CANCELED,
								resultintent);
						finish();
						return;
					}
					return;
				}
				// A known step always takes the new state and keeps its old text when the new
				// message is empty. Unknown names are appended at the end.
				if (idx > -1) {
					items.get(idx).success = item.success;
					if (item.message == null) {
						items.remove(idx);
					} else if (item.message.length() > 0) {
						items.get(idx).message = item.message;
					}
				} else {
					items.add(item);
				}

				// A failed adminsetting opens the system prompt and holds completion; a successful
				// one releases it.
				if (item.name.compareToIgnoreCase("adminsetting") == 0) {
					if (!item.success) {
						requestDeviceAdmin();
						adminPending = true;
					} else {
						adminPending = false;
					}
				}

				// Any non-empty error resets the retry button to retryInstall and shows the panel.
				// If a "postdata" broadcast has an empty message and error "timeout", the label is
				// "Posting device data Failed" and the detail reads "timeout". The lookup works
				// because an unknown item was appended above.
				if (error != null && error.length() > 0) {
					retryButton.setOnClickListener(new OnClickListener() {
						public void onClick(View v) {
							try {
								installErrorView.setVisibility(View.GONE);

								new Thread() {
									public void run() {
										MdmRuntime.getSettings().RegistrationAttempted.setValue(false);
										retryCount = 0;
										MdmRuntime.getInstallManager().retryInstall();
									}
								}.start();
							} catch (Exception ex) {
								MdmRuntime.getLogger().log(TAG, LogLevel.Error,
										"Failed to retry install", ex);
							}
						}
					});
					installErrorView.setVisibility(View.VISIBLE);
					errorLabelView
							.setText((item.message.length() > 0) ? item.message
									: (items.get(items.indexOf(item)).message + " Failed"));
					installErrorMsgView.setText(error);
					MdmRuntime.getInstallLogStore().save(TextUtils.join("\n", logLines));
					// A non-cancelable dialog opens the store page for Google Play services. If no
					// activity resolves the market URI, or launching fails, a toast appears
					// instead.
					if (item.name.compareToIgnoreCase("GOOGLEPLAY") == 0) {
						AlertDialog.Builder builder = new AlertDialog.Builder(
								new ContextThemeWrapper(activity, R.style.VerizonAlertDialogTheme));
						builder.setCancelable(false);
						builder.setMessage("Google Play Services needs to be updated.  Click Update to continue.");
						builder.setTitle("Update Google Play Services");
						builder.setPositiveButton("Update",
								new DialogInterface.OnClickListener() {
									@Override
									public void onClick(DialogInterface dialog,
											int which) {
										final Intent goToMarket = new Intent(
												Intent.ACTION_VIEW)
												.setData(Uri
														.parse("market://details?id=com.google.android.gms"));
										goToMarket.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
										try {
											List<ResolveInfo> listIntents = MdmRuntime.appContext
													.getPackageManager()
													.queryIntentActivities(
															goToMarket, 0);
											if (listIntents == null
													|| listIntents.isEmpty()) {
												Toast.makeText(
														MdmRuntime.appContext,
														"There was a problem launching the Google Play App",
														Toast.LENGTH_LONG).show();
												return;
											}
											startActivity(goToMarket);
										} catch (ActivityNotFoundException e) {
											Toast.makeText(
													MdmRuntime.appContext,
													"There was a problem launching the Google Play App",
													Toast.LENGTH_LONG).show();
										}
									}
								});
						AlertDialog dialog = builder.create();
						dialog.show();
					}
				}
				// Rebuilt after every merged broadcast because the adapter reads its own copy of
				// the list.
				adapter = new DeviceListAdapter(MdmRuntime.appContext, R.layout.device_install_item, items);
				listView.setAdapter(adapter);
				adapter.notifyDataSetChanged();
			}catch(Exception e) {
				// Any exception is logged and the rest of this broadcast is dropped.
				MdmRuntime.getLogger().log(TAG, LogLevel.Error,
							"mMessageReceiver", e);
				}
			}
	};
	
	/**
	 * Represents the structure for the final data 
	 */
	private class InstallItem {
		/**
		 * Steps are identified by name alone; equals ignores success and message, so indexOf finds
		 * a step whatever its state or text.
		 */
		public String name = "";
		public boolean success = false;
		public String message = "";

		/*
		 * (non-Javadoc)
		 * 
		 * @see java.lang.Object#equals(java.lang.Object)
		 */
		@Override
		public boolean equals(Object o) {

			boolean result = false;
			if (o == null || !(o instanceof InstallItem))
				return false;
			InstallItem that = (InstallItem) o;
			if (this.name == null)
				result = (that.name == null);
			else
				result = this.name.equals(that.name);
			return result;
		}
	}

	/**
	 * True from a failed adminsetting until a successful one. It holds completion and makes
	 * refreshUI reopen the admin prompt.
	 */
	private boolean adminPending = false;

	/**
	 * Static, so every instance of this activity in the process shares it and it survives
	 * recreation.
	 */
	private static ArrayList<InstallItem> items = new ArrayList<InstallItem>();
	private DeviceListAdapter adapter = null;
	private static String TAG = "DeviceInstallActivity";
	private boolean receiverRegistered = false;

	private class DeviceListAdapter extends ArrayAdapter<InstallItem> {

		private ArrayList<InstallItem> items;

		public DeviceListAdapter(Context context, int textViewResourceId,
				ArrayList<InstallItem> items) {
			super(context, textViewResourceId, items);
			// A snapshot of the list at construction time; getView reads only this copy.
			this.items = new ArrayList<InstallItem>();
			this.items.addAll(items);
		}

		/**
		 * This class defines what all items to include in the list view of the
		 * activation status screen
		 * 
		 */
		private class ViewHolder {
			TextView label;
			ImageView icon;
		}

		/*
		 * (non-Javadoc)
		 * 
		 * @see android.widget.ArrayAdapter#getView(int, android.view.View,
		 * android.view.ViewGroup)
		 */
		public View getView(int position, View convertView, ViewGroup parent) {
			try {
				ViewHolder holder = null;

				// Recycled rows reuse the ViewHolder stored in their tag, which avoids repeated
				// findViewById calls.
				if (convertView == null) {
					LayoutInflater vi = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
					convertView = vi.inflate(R.layout.device_install_item,
							null);

					holder = new ViewHolder();
					holder.label = (TextView) convertView
							.findViewById(R.id.code);

					holder.icon = (ImageView) convertView
							.findViewById(R.id.imageView1);
					convertView.setTag(holder);
				} else {
					holder = (ViewHolder) convertView.getTag();
				}
				holder.label.setText((items.get(position)).message);
				// Checked steps show the platform's checked box drawable, and the rest show the
				// unchecked one.
				if ((items.get(position)).success) {
					holder.icon
							.setImageResource(android.R.drawable.checkbox_on_background);
				} else {
					holder.icon
							.setImageResource(android.R.drawable.checkbox_off_background);
				}
				// The step name is kept on the icon's tag.
				holder.icon.setTag((items.get(position)).name);
			}catch(Exception e) {
				MdmRuntime.getLogger().log(TAG, LogLevel.Error,
						"getView", e);
			}
			// If binding throws, the error is logged and the row is returned as far as it was
			// bound.
			return convertView;
		}
	}

	/**
	 * Set in onCreate; the receiver's delayed runnables and requestDeviceAdmin use it.
	 */
	private Activity activity;

	/**
	 * Launch the Android OS activity which prompt the user to approve the 
	 * device administrator
	 */
	private void requestDeviceAdmin() {
		// Launch the activity to have the user enable our admin.
		try {
			// Request code 0; the result arrives in onActivityResult.
			ComponentName compName = new ComponentName(activity,
					DeviceAdminReceiver.class);
			Intent intentA = new Intent(
					DevicePolicyManager.ACTION_ADD_DEVICE_ADMIN);
			intentA.putExtra(DevicePolicyManager.EXTRA_DEVICE_ADMIN, compName);
			intentA.putExtra(DevicePolicyManager.EXTRA_ADD_EXPLANATION,
					"This application requires Administrator privileges to continue.");
			intentA.setFlags(Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT);
			intentA.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
			activity.startActivityForResult(intentA, 0);
		} catch (Exception e) {
			MdmRuntime.getLogger().log(TAG, LogLevel.Error,
					"requestDeviceAdministratorAccess", e);
		}
	}

	private static ListView listView;
	/**
	 * Counts token retries since the last reset. It is reset by the retry buttons and by token
	 * success, and incremented on the scheduler thread.
	 */
	static int retryCount = 0;

	/**
	 * On an initialized device, makes sure the receiver is registered, then sends a REFRESH report
	 * that the receiver turns into a list rebuild. Otherwise it reopens the admin prompt only
	 * while approval is pending.
	 */
	public void refreshUI() {
		try {
			if (MdmRuntime.getSettings().HasInitialized.getValue()) {
				if (!this.receiverRegistered) {
					LocalBroadcastManager.getInstance(this).registerReceiver(
							this.progressReceiver,
							new IntentFilter("com.pelvatix.mdm.installprogress"));
				}
				receiverRegistered = true;

				MdmRuntime
						.getInstallManager()
						.reportProgress("", false, "REFRESH", null);
			} else {
				if (adminPending) {
					requestDeviceAdmin();
				}
			}
		} catch (Exception e) {
			MdmRuntime.getLogger().log(TAG, LogLevel.Error,
					"refreshUI", e);
		}
	}

}
