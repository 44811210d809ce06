/*
 * Hosts the main MDM screen: a tab bar and swipeable pager showing status, connection, apps and
 * settings fragments, plus a slide-out drawer with the same links and extra tools. onCreate first
 * gates entry, since it may hand off to another activity and finish when the app is neither device
 * nor profile owner or when setup has not yet run. It then builds tabs whose tags are the VIEW_*
 * values, so every lookup goes through getTabPosition rather than fixed positions. The pager
 * adapter records each fragment it creates in static fields, which onNewIntent later uses to
 * refresh the selected tab when an ACTION_* intent arrives. The start and resume callbacks start
 * the compliance service, prompt for a work Google account, request device administrator access
 * and run background syncs, while pause, stop and resume keep MdmRuntime.isForeground current.
 */
package com.pelvatix.mdm.activities;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.accounts.AccountManagerCallback;
import android.accounts.AccountManagerFuture;
import android.accounts.AuthenticatorException;
import android.accounts.OperationCanceledException;
import android.annotation.TargetApi;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.navigation.NavigationView;
import com.google.android.material.tabs.TabLayout;
import com.pelvatix.common.AndroidWorkPolicy;
import com.pelvatix.common.Compliance;
import com.pelvatix.common.ConfigConstants;
import com.pelvatix.common.ConfigConstants.Flag;
import com.pelvatix.common.ConfigUpdater;
import com.pelvatix.common.DirectoryManager;
import com.pelvatix.common.JSONWebServices.Models.GroupsApplication;
import com.pelvatix.common.Logger.LogLevel;
import com.pelvatix.mdm.AndroidWorkManager;
import com.pelvatix.mdm.AppInstaller;
import com.pelvatix.mdm.ApplicationService;
import com.pelvatix.mdm.ApplicationServiceManager;
import com.pelvatix.mdm.DeviceAdminReceiver;
import com.pelvatix.mdm.DebugHelper;
import com.pelvatix.mdm.DebugHelper.Feature;
import com.pelvatix.mdm.MdmRuntime;
import com.pelvatix.mdm.R;

import java.io.IOException;
import java.util.List;

/**
 * The main activity class.
 */
public class MainActivity extends AppCompatActivity {

    /**
     * LOG_SOURCE tags MdmRuntime logger entries, while LOG_TAG tags direct android.util.Log calls,
     * such as the one in onDestroy that runs when the runtime may not be initialized.
     */
    private static final String LOG_SOURCE = "MainActivity";
    private static final String LOG_TAG = "MainActivity";

    /**
     * This is the key AccountManager uses for the account name, so it serves both to pre-fill the
     * add-account request and to read the added name back from its result bundle; the type below
     * selects the Google account authenticator.
     */
    private static final String KEY_ACCOUNT_NAME = "authAccount";
    private static final String ANDROID_GOOGLE_ACCOUNT_TYPE = "com.google";

    /**
     * Intent actions that onNewIntent dispatches on; all but ACTION_CLOSE and
     * ACTION_ADD_GOOGLE_ACCOUNT are compared ignoring case, and ACTION_REFRESH_UI is checked
     * separately after the others.
     */
    private static final String ACTION_NOTIFY_APPS_REQUIRED = "com.pelvatix.mdm.ACTION_NOTIFY_APPS_REQUIRED";
    private static final String ACTION_VIEW_AVAILABLE_APPS = "com.pelvatix.mdm.ACTION_VIEW_AVAILABLE_APPS";
    private static final String ACTION_REQUEST_ADMIN = "com.pelvatix.mdm.ACTION_REQUEST_ADMIN";
    private static final String ACTION_UPDATE_CONFIGURATION = "com.pelvatix.mdm.ACTION_UPDATE_CONFIGURATION";
    private static final String ACTION_PUSH_TO_BACKGROUND = "com.pelvatix.mdm.ACTION_PUSH_TO_BACKGROUND";
    private static final String ACTION_CLOSE = "com.pelvatix.mdm.ACTION_CLOSE";
    private static final String ACTION_ADD_GOOGLE_ACCOUNT = "com.pelvatix.mdm.ACTION_ADD_GOOGLE_ACCOUNT";
    private static final String ACTION_REFRESH_UI = "com.pelvatix.mdm.ACTION_REFRESH_UI";

    // Tags of the tabs
    private static final int VIEW_HOME = 0;
    /**
     * These values are tags, not positions: they also index R.array.tab_title, so that array must
     * list the titles in this order, and the Connect tab can be absent, which shifts the positions
     * of later tabs.
     */
    private static final int VIEW_CONNECTION = 1;
    private static final int VIEW_APPS = 2;
    private static final int VIEW_SETTINGS = 3;

    private TabLayout tabLayout;
    private DrawerLayout drawerLayout;
    private NavigationView navigationView;

    /**
     * Static so the guard holds across activity instances in the process: it is set when the
     * add-account dialog is shown and cleared in the AccountManager callback, which stops a second
     * dialog from stacking on the first.
     */
    private static boolean accountDialogShown = false;
    /**
     * Set by TabPagerAdapter.getItem when it creates a fragment and read by onNewIntent to refresh
     * the visible tab; each field stays null until its tab's fragment has been created.
     */
    private static StatusFragment statusFragment;
    private static ConnectFragment connectFragment;
    private static SettingsFragment settingsFragment;
    private static AppsFragment appsFragment;

    /**
     * Helper method to find the tab position from its tag.
     * 
     * @param tabTag
     *            the tab tag
     * @return the tab position
     */
    private int getTabPosition(int tabTag) {

        // Scans the tabs in order and returns the index of the first whose tag equals tabTag; when
        // none matches, the result stays 0, the Status tab. Example: with no directories the tags
        // are 0, 2, 3, so VIEW_APPS gives 1 and VIEW_CONNECTION falls back to 0.
        int tabPosition = 0;
        for (int index = 0; index < tabLayout.getTabCount(); index++) {
            if (tabTag == (Integer) (tabLayout.getTabAt(index)).getTag()) {
                tabPosition = index;
                break;
            }
        }

        return tabPosition;
    }

    @TargetApi(23)
    private void addGoogleAccount() {

        MdmRuntime.getLogger().log(LOG_SOURCE, LogLevel.Debug, "AddGoogleAccount");

        // Prompts only when this app is the profile owner; otherwise calls from onStart,
        // onNewIntent or the retry path below do nothing.
        if (AndroidWorkPolicy.isProfileOwner(this) == false) {
            return;
        }

        if (accountDialogShown == true) {
            return;
        }

        // Set before the dialog is built, so repeated onStart or intent calls while it is showing
        // return at the check above.
        accountDialogShown = true;
        final Activity mainActivity = this;

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle("Add Google Account");
        builder.setMessage("Please add your Google for Work account.");
        // Not cancelable, so the only way out is the positive button, which starts the add-account
        // flow.
        builder.setCancelable(false);
        builder.setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {

                AccountManager addManager = AccountManager.get(mainActivity);
                String userName = null;

                // Pre-fills the account name with the stored GoogleUserID when one exists; a null
                // or empty value leaves the options bundle empty, so the user enters the name.
                userName = MdmRuntime.getSettings().GoogleUserID.getValue();

                Bundle options = new Bundle();
                if (TextUtils.isEmpty(userName) == false) {
                    options.putString(KEY_ACCOUNT_NAME, userName);
                }

                // A null handler makes AccountManager run the callback on the main thread once the
                // add-account flow finishes.
                addManager.addAccount(ANDROID_GOOGLE_ACCOUNT_TYPE, null, null, options, mainActivity, new AccountManagerCallback<Bundle>() {
                    @Override
                    public void run(AccountManagerFuture<Bundle> future) {

                        boolean isAccountAdded = false;
                        String accountNameAdded = null;

                        try {
                            // Cleared first, so the retry calls below can show the dialog again.
                            accountDialogShown = false;
                            Bundle bundle = future.getResult();
                            // A result carrying the account name means an account was added, and
                            // that name becomes the stored GoogleUserID; without it the prompt is
                            // shown again, so the user keeps being asked until an account is
                            // added.
                            if (bundle.containsKey(KEY_ACCOUNT_NAME)) {
                                isAccountAdded = true;
                                accountNameAdded = bundle.getString(KEY_ACCOUNT_NAME);
                                MdmRuntime.getSettings().GoogleUserID.setValue(accountNameAdded);
                            } else {
                                addGoogleAccount();
                            }
                        } catch (OperationCanceledException e) {
                            // Cancelling the system flow also re-prompts rather than ending the
                            // request.
                            accountDialogShown = false;
                            addGoogleAccount();
                        } catch (AuthenticatorException | IOException e) {
                            // Authenticator or I/O failures clear the stored ID and stop without
                            // re-prompting; the guard flag was already cleared at the top of the
                            // try, so a later onStart can ask again.
                            MdmRuntime.getSettings().GoogleUserID.setValue("");
                            Log.e(LOG_TAG, "addAccount - failed", e);
                            return;
                        }

                        Log.d(LOG_TAG, "addAccount - isAccountAdded: " + isAccountAdded + ", accountNameAdded: " + accountNameAdded);
                    }
                }, null);
            }
        });

        builder.show();
    }

    /**
     * Request for Administrator access to configure the application.
     */
    public void requestDeviceAdministratorAccess() {
        try {
            DebugHelper.trace(Feature.REQUEST_DEVICE_ADMINISTRATION);

            // Opens the system screen that asks the user to activate DeviceAdminReceiver as a
            // device administrator, showing the explanation text there; any failure, such as no
            // activity handling the intent, is only logged.
            ComponentName deviceAdmin = new ComponentName(this, DeviceAdminReceiver.class);
            Intent explicitIntent = new Intent(DevicePolicyManager.ACTION_ADD_DEVICE_ADMIN);
            explicitIntent.putExtra(DevicePolicyManager.EXTRA_DEVICE_ADMIN, deviceAdmin);
            explicitIntent.putExtra(DevicePolicyManager.EXTRA_ADD_EXPLANATION, "This application requires Administrator privileges to continue.");
            startActivity(explicitIntent);
        } catch (Exception ex) {
            MdmRuntime.getLogger().log(LOG_SOURCE, LogLevel.Error, "requestDeviceAdministratorAccess", ex);
        }
    }

    /**
     * Starts the install of each required app that is missing, and shows the Apps tab.
     */
    public void installRequiredApps() {
        // Starts AppInstaller only for apps the app manager marks as required whose install
        // tracker record still has timestamp -1; apps with any other timestamp are skipped.
        for (GroupsApplication application : MdmRuntime.getDatabase().getApplications()) {
            if (MdmRuntime.getAppManager().isRequired(application)
                    && MdmRuntime.getInstallTracker().getRecord(application.SysID).timestamp == -1) {
                AppInstaller.install(application);
            }
        }
        // Selected by tag, so the Apps tab is found whether or not the Connect tab exists.
        tabLayout.getTabAt(getTabPosition(VIEW_APPS)).select();
    }

    /**
     * Adapter that creates the fragment for each tab.
     */
    static class TabPagerAdapter extends androidx.fragment.app.FragmentPagerAdapter {
        /**
         * The TabLayout is the single source of tabs: getCount mirrors its tab count and getItem
         * maps a position to a fragment through that tab's tag.
         */
        TabLayout tabLayout;

        public TabPagerAdapter(FragmentManager fm, TabLayout tabLayout) {
            super(fm);
            this.tabLayout = tabLayout;
        }

        @Override
        public int getCount() {
            return tabLayout.getTabCount();
        }

        /*
         * This will receive a position of the tab that is selected and returns the proper Fragment
         */
        @Override
        public Fragment getItem(int position) {

            // FragmentPagerAdapter calls getItem only when it has no fragment stored for that
            // position, so each case replaces its static field only when a new fragment is made;
            // the tag, not the position, picks the type, so a missing Connect tab still yields the
            // right fragment at each index.
            int tabTag = (Integer) (tabLayout.getTabAt(position)).getTag();

            switch (tabTag) {
                case VIEW_HOME:
                    MainActivity.statusFragment = new StatusFragment();
                    return (MainActivity.statusFragment);
                case VIEW_CONNECTION:
                    MainActivity.connectFragment = new ConnectFragment();
                    return (MainActivity.connectFragment);
                case VIEW_APPS:
                    MainActivity.appsFragment = new AppsFragment();
                    return (MainActivity.appsFragment);
                case VIEW_SETTINGS:
                    MainActivity.settingsFragment = new SettingsFragment();
                    return (MainActivity.settingsFragment);
                default:
                    // Reached only if a tab carries a tag outside the four VIEW_* values.
                    return null;
            }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        // Everything runs inside one try: an exception is logged and leaves the activity with
        // whatever views were set up before it.
        try {
            super.onCreate(savedInstanceState);
            setContentView(R.layout.activity_main);

            // Lock portrait when tab not support.
            boolean isTab = this.getResources().getBoolean(R.bool.isTab);
            // Tablet layouts (R.bool.isTab true) are locked to landscape and all others to
            // portrait; isTab also decides below whether the extra tab buttons are wired.
            if (isTab) {
                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
            } else {
                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
            }

            // Neither device owner nor profile owner
            if (!AndroidWorkPolicy.isDeviceOwner(this) && !AndroidWorkPolicy.isProfileOwner(this)) {
                // When the app is neither device nor profile owner and the launcher activity could
                // be started, this activity finishes before the runtime is initialized, which is
                // why onDestroy checks MdmRuntime.isInitialized.
                if (AndroidWorkPolicy.launchLauncherActivity(this)) {
                    finish();
                    return;
                }
            }

            // initialize the runtime if needed
            if (MdmRuntime.isInitialized() == false) {
                // Must run before any MdmRuntime logger, settings or database call below.
                MdmRuntime.initialize(this);
            }

            MdmRuntime.getLogger().log(LOG_SOURCE, LogLevel.Verbose, "Activity created.");

            // handle debug or test builds
            if (MdmRuntime.getAppManager().isDebugBuild()) {
                MdmRuntime.getLogger().log(LOG_SOURCE, LogLevel.Info, "DEBUG APPLICATION BUILD DETECTED");
                DebugHelper.showDebugPrompt();
            } else if (MdmRuntime.getDatabase().getFlag(ConfigConstants.Flag.FLG_AlwaysShowTestBuildPrompt)) {
                MdmRuntime.getLogger().log(LOG_SOURCE, LogLevel.Info, "TEST BUILD FLAG DETECTED");
                DebugHelper.showDebugPrompt();
            }

            // If this application has not yet been initialized, immediately open the initialization activity and
            // close this one
            if (MdmRuntime.getSettings().HasInitialized.getValue() == false) {
                Intent explicitIntent = new Intent(this, DeviceInstallActivity.class);
                // NEW_TASK plus finish hands control to the setup activity, so none of the views
                // below are built until HasInitialized is true on a later launch.
                explicitIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(explicitIntent);

                finish();
                return;
            }

            // Get a reference to the action bar control
            Toolbar actionBar = (Toolbar) findViewById(R.id.toolbar);
            actionBar.setTitle("");

            // Create a slide out menu for the application
            drawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);
            // Only onDrawerOpened does work: the header and the update link are refreshed on every
            // open, so they reflect settings changed since the last one.
            drawerLayout.addDrawerListener(new DrawerLayout.DrawerListener() {
                @Override
                public void onDrawerStateChanged(int newState) {

                }

                @Override
                public void onDrawerSlide(View drawerView, float slideOffset) {

                }

                @Override
                public void onDrawerOpened(View drawerView) {

                    Menu menu = navigationView.getMenu();

                    TextView companyName = (TextView) navigationView.findViewById(R.id.textCompanyNameSwingOut);
                    TextView username = (TextView) navigationView.findViewById(R.id.textUserSwingOut);

                    // A null company name leaves the header text as it was, while the portal user
                    // ID is set unconditionally.
                    String companyNameValue = MdmRuntime.getSettings().CompanyName.getValue();
                    if (companyNameValue != null) {
                        companyName.setText(companyNameValue);
                    }
                    username.setText(MdmRuntime.getSettings().RovaPortalUserID.getValue());

                    MenuItem updateConfigLink = menu.findItem(R.id.UpdateConfigLink);
                    // Disabled while ConfigUpdater is running, so a second update cannot be
                    // started from the drawer during one.
                    updateConfigLink.setEnabled(ConfigUpdater.isUpdating() == false);
                }

                @Override
                public void onDrawerClosed(View drawerView) {

                }
            });

            View navigationMenu = findViewById(R.id.navigation_menu);
            navigationMenu.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    // Opens the drawer from the start edge, which is the left side in
                    // left-to-right layouts.
                    drawerLayout.openDrawer(Gravity.START);
                }
            });

            navigationView = (NavigationView) findViewById(R.id.navigation_view);
            // A null tint list keeps the menu icons in their own colours.
            navigationView.setItemIconTintList(null);
            navigationView.setNavigationItemSelectedListener(new NavigationView.OnNavigationItemSelectedListener() {
                @Override
                public boolean onNavigationItemSelected(MenuItem menuItem) {

                    // The drawer closes first for every item; the tab links then select by tag
                    // through getTabPosition, so a missing Connect tab does not shift them.
                    drawerLayout.closeDrawers();

                    TabLayout.Tab select = null;
                    if (menuItem.getItemId() == R.id.StatusTabLink) {
                        select = tabLayout.getTabAt(getTabPosition(VIEW_HOME));
                        select.select();
                    } else if (menuItem.getItemId() == R.id.ConnectTabLink) {
                        select = tabLayout.getTabAt(getTabPosition(VIEW_CONNECTION));
                        select.select();
                    } else if (menuItem.getItemId() == R.id.AppsTabLink) {
                        select = tabLayout.getTabAt(getTabPosition(VIEW_APPS));
                        select.select();
                    } else if (menuItem.getItemId() == R.id.SettingsTabLink) {
                        select = tabLayout.getTabAt(getTabPosition(VIEW_SETTINGS));
                        select.select();
                    } else if (menuItem.getItemId() == R.id.UpdateConfigLink) {
                        (new Thread() {
                            @Override
                            public void run() {

                                try {
                                    if (MdmRuntime.getSettings().HasInitialized.getValue()) {
                                        ConfigUpdater.update(true);
                                    }
                                } catch (Exception ex) {
                                    MdmRuntime.getLogger().log(LOG_SOURCE, LogLevel.Verbose, "Update Configuration failed: ", ex);
                                }
                            }
                        }).start();
                    } else if (menuItem.getItemId() == R.id.DataUsageTabLink) {
                        // The data usage, VPN selection and demo items are made visible only for
                        // debug builds, in onStart.
                        Intent intent = new Intent(MainActivity.this, NetworkUsageStatsActivity.class);
                        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        startActivity(intent);
                    } else if (menuItem.getItemId() == R.id.VPNAppSeleciton) {
                        Intent intent = new Intent(MainActivity.this, AlwaysOnVpnFragment.class);
                        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        startActivity(intent);
                    } else if (menuItem.getItemId() == R.id.DemoApp) {
                        try {
                            // Enables a preinstalled system package through device policy as this
                            // admin, then starts its named activity in a new task with skipConfirm
                            // set; any failure is logged and the drawer stays usable.
                            DevicePolicyManager devicePolicyManager = (DevicePolicyManager) MdmRuntime.appContext.getSystemService(Context.DEVICE_POLICY_SERVICE);
                            ComponentName componentName = DeviceAdminReceiver.getComponentName(MdmRuntime.appContext);

                            String packageName = "com.customermobile.preload.vzw";
                            String className = "com.customermobile.preload.ManualStart";
                            AndroidWorkPolicy.enableSystemApp(devicePolicyManager, componentName, packageName);

                            MdmRuntime.getLogger().log(LOG_SOURCE, LogLevel.Info, "CUSTOMER MOBILE APP FOUND");

                            Intent launchIntent = new Intent().setClassName(packageName, className);
                            launchIntent.putExtra("skipConfirm", true);
                            launchIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                            MdmRuntime.appContext.startActivity(launchIntent);

                            MdmRuntime.getLogger().log(LOG_SOURCE, LogLevel.Info, "CUSTOMER MOBILE APP LAUNCHED");
                        } catch (Exception ex) {
                            MdmRuntime.getLogger().log(LOG_SOURCE, LogLevel.Error, "Error installing demo mode app", ex);
                        }
                    }

                    // Returning false tells NavigationView not to mark the item as selected, so
                    // the menu keeps no highlight after a tap.
                    return false;
                }
            });

            // add the tabs in code, as the Connect tab is dynamic
            tabLayout = (TabLayout) findViewById(R.id.tablayout);

            // create a tab, set its title and tag and add it to the tab layout
            TabLayout.Tab statusTab = tabLayout.newTab();
            // Each tab's title comes from R.array.tab_title at its VIEW_* index and its tag is
            // that same value, which getTabPosition and the pager adapter rely on.
            statusTab.setText(getResources().getStringArray(R.array.tab_title)[VIEW_HOME]);
            statusTab.setTag(Integer.valueOf(VIEW_HOME));

            tabLayout.addTab(statusTab);

            // The Connect tab exists only when DirectoryManager has at least one directory; with
            // none there are three tabs and Apps sits at position 1.
            if (DirectoryManager.getDirectories().size() != 0) {
                TabLayout.Tab connectTab = tabLayout.newTab();
                connectTab.setText(getResources().getStringArray(R.array.tab_title)[VIEW_CONNECTION]);
                connectTab.setTag(Integer.valueOf(VIEW_CONNECTION));
                tabLayout.addTab(connectTab);
            }

            TabLayout.Tab appsTab = tabLayout.newTab();
            appsTab.setText(getResources().getStringArray(R.array.tab_title)[VIEW_APPS]);
            appsTab.setTag(Integer.valueOf(VIEW_APPS));
            tabLayout.addTab(appsTab);

            TabLayout.Tab settingsTab = tabLayout.newTab();
            settingsTab.setText(getResources().getStringArray(R.array.tab_title)[VIEW_SETTINGS]);
            settingsTab.setTag(Integer.valueOf(VIEW_SETTINGS));
            tabLayout.addTab(settingsTab);

            // set gravity for tab bar
            tabLayout.setTabGravity(TabLayout.GRAVITY_FILL);

            if (isTab) {
                // Tablet layouts also wire buttons for the tabs; their shared listener reads the
                // button's tag as a tab tag and selects the matching tab.
                View.OnClickListener onClickListener = new View.OnClickListener() {

                    @Override
                    public void onClick(View view) {

                        int tabTag = (int) view.getTag();
                        TabLayout.Tab select = null;
                        select = tabLayout.getTabAt(getTabPosition(tabTag));
                        select.select();
                    }
                };

                Button buttonTabStatus = (Button) findViewById(R.id.ButtonTabStatus);
                // Button tags are VIEW_* values, because the click listener treats them as tab tags.
                buttonTabStatus.setTag(VIEW_HOME);
                buttonTabStatus.setText(getResources().getStringArray(R.array.tab_title)[VIEW_HOME]);
                buttonTabStatus.setOnClickListener(onClickListener);

                Button buttonTabConnect = (Button) findViewById(R.id.ButtonTabConnect);
                buttonTabConnect.setTag(VIEW_CONNECTION);
                buttonTabConnect.setText(getResources().getStringArray(R.array.tab_title)[VIEW_CONNECTION]);
                // With no directories the Connect button is hidden and gets no listener, matching
                // the absent Connect tab.
                if (DirectoryManager.getDirectories().size() == 0) {
                    buttonTabConnect.setVisibility(View.GONE);
                } else {
                    buttonTabConnect.setOnClickListener(onClickListener);
                }
                Button buttonTabApps = (Button) findViewById(R.id.ButtonTabApps);
                buttonTabApps.setTag(VIEW_APPS);
                buttonTabApps.setText(getResources().getStringArray(R.array.tab_title)[VIEW_APPS]);
                buttonTabApps.setOnClickListener(onClickListener);

                Button buttonTabSettings = (Button) findViewById(R.id.ButtonTabSettings);
                buttonTabSettings.setTag(VIEW_SETTINGS);
                buttonTabSettings.setText(getResources().getStringArray(R.array.tab_title)[VIEW_SETTINGS]);
                buttonTabSettings.setOnClickListener(onClickListener);
            }

            // create a viewpager which is also responsible for creating individual fragment views
            final ViewPager viewPager = (ViewPager) findViewById(R.id.viewpager);
            // getCount reads tabLayout's tab count when the pager asks for it, so all tabs are
            // added before the adapter is set.
            viewPager.setAdapter(new TabPagerAdapter(getSupportFragmentManager(), tabLayout));
            // The two are linked both ways: this listener selects the tab when the user swipes the
            // pager, and the tab listener below moves the pager when a tab is selected.
            viewPager.addOnPageChangeListener(new TabLayout.TabLayoutOnPageChangeListener(tabLayout));

            // set on tab select listeners
            tabLayout.addOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
                @Override
                public void onTabReselected(TabLayout.Tab tab) {

                }

                // this will be called after swiping as well as pressing a tab
                @Override
                public void onTabSelected(TabLayout.Tab tab) {

                    // set the view pager's currently selected item
                    viewPager.setCurrentItem(tab.getPosition());
                }

                @Override
                public void onTabUnselected(TabLayout.Tab tab) {

                }
            });

        } catch (Exception ex) {
            MdmRuntime.getLogger().log(LOG_SOURCE, LogLevel.Error, "onCreate", ex);
        }
    }

    @Override
    protected void onDestroy() {

        try {
            super.onDestroy();

            // Logs through the runtime only when it was initialized, since onCreate can finish
            // before initializing it; failures go to android.util.Log for the same reason.
            if (MdmRuntime.isInitialized()) {
                MdmRuntime.getLogger().log(LOG_SOURCE, LogLevel.Verbose, "Activity destroyed.");
            }
        } catch (Exception ex) {
            Log.e(LOG_TAG, "onDestroy", ex);
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {

        try {
            super.onNewIntent(intent);
            MdmRuntime.getLogger().log(LOG_SOURCE, LogLevel.Verbose, "Intent received.");

            if (intent == null) {
                return;
            }

            // select the tab or run the task that the intent's action asks for
            if (intent.getAction() != null) {
                // Both app-related actions land on the Apps tab and the configuration update
                // action on the Settings tab, each found by tag.
                if (intent.getAction().equalsIgnoreCase(ACTION_NOTIFY_APPS_REQUIRED)) {
                    TabLayout.Tab select = null;
                    select = tabLayout.getTabAt(getTabPosition(VIEW_APPS));
                    select.select();
                } else if (intent.getAction().equalsIgnoreCase(ACTION_VIEW_AVAILABLE_APPS)) {
                    TabLayout.Tab select = null;
                    select = tabLayout.getTabAt(getTabPosition(VIEW_APPS));
                    select.select();
                } else if ((intent.getAction() != null) && (intent.getAction().equalsIgnoreCase(ACTION_REQUEST_ADMIN))) {
                    requestDeviceAdministratorAccess();
                } else if (intent.getAction().equalsIgnoreCase(ACTION_UPDATE_CONFIGURATION)) {
                    TabLayout.Tab select = null;
                    select = tabLayout.getTabAt(getTabPosition(VIEW_SETTINGS));
                    select.select();
                } else if (intent.getAction().equalsIgnoreCase(ACTION_PUSH_TO_BACKGROUND)) {
                    MdmRuntime.getLogger().log(LOG_SOURCE, LogLevel.Info, "TABHOSTACTIVITY - pushing app to back");

                    // The push-to-background and close actions both simply end the activity with
                    // finish().
                    finish();
                } else if (intent.getAction().equals(ACTION_CLOSE)) {

                    finish();
                } else if (intent.getAction().equals(ACTION_ADD_GOOGLE_ACCOUNT)) {
                    // Still subject to the profile-owner check and the dialog guard inside
                    // addGoogleAccount.
                    addGoogleAccount();
                }
            }

            // refresh the fragment of the selected tab
            if ((intent.getAction() != null) && intent.getAction().equalsIgnoreCase(ACTION_REFRESH_UI)) {
                // Dispatches on the selected tab's tag; the matching static fragment must already
                // exist, as a null one throws and is logged by the outer catch.
                switch ((int) tabLayout.getTabAt(tabLayout.getSelectedTabPosition()).getTag()) {
                    case VIEW_HOME:
                        statusFragment.refreshPolicyView();
                        break;
                    case VIEW_CONNECTION:

                        boolean isAuthenticated = false;
                        try {
                            Bundle extras = intent.getExtras();
                            if (extras != null) {
                                // The isAuthenticated extra is read through toString, so it
                                // becomes true only for a Boolean true or a string equal to true
                                // ignoring case; when extras exist but lack that key the call
                                // throws, the refresh is skipped and the error is logged here,
                                // while no extras at all refresh the view as not authenticated.
                                isAuthenticated = Boolean.valueOf(extras.get("isAuthenticated").toString());
                            }

                            connectFragment.refreshConnectionView(isAuthenticated);
                        } catch (Exception ex) {
                            MdmRuntime.getLogger().log(LOG_SOURCE, LogLevel.Error, "onNewIntent", ex);
                        }
                        break;
                    case VIEW_APPS:
                        appsFragment.refreshAppsView();
                        break;
                    case VIEW_SETTINGS:
                        settingsFragment.refreshSettingsView();
                        break;
                }
            }
        } catch (Exception ex) {
            MdmRuntime.getLogger().log(LOG_SOURCE, LogLevel.Error, "onNewIntent", ex);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {

    }

    @Override
    protected void onPause() {

        super.onPause();
        Log.d("MDMAPP", "onPause");
        // onPause, onStop and onResume keep MdmRuntime.isForeground in step with whether this
        // activity is in front.
        MdmRuntime.isForeground = false;
    }

    @Override
    protected void onRestart() {

        try {
            super.onRestart();
            MdmRuntime.getLogger().log(LOG_SOURCE, LogLevel.Verbose, "Activity restarted.");

        } catch (Exception ex) {
            MdmRuntime.getLogger().log(LOG_SOURCE, LogLevel.Error, "onRestart", ex);
        }
    }

    @Override
    protected void onResume() {

        try {
            super.onResume();
            Log.d("MDMAPP", "onResume");
            MdmRuntime.getLogger().log(LOG_SOURCE, LogLevel.Verbose, "Activity resumed.");

            MdmRuntime.isForeground = true;

            // If the UI is disabled, send the user to the home screen.
            if (MdmRuntime.getDatabase().getFlag(Flag.FLG_EnableFullUserInterface) == false) {
                Intent intent = new Intent(Intent.ACTION_MAIN);
                intent.addCategory(Intent.CATEGORY_HOME);
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(intent);

                fileList();
            }

            // Request device administrator access when required.
            if (MdmRuntime.getCompliance().isDeviceAdminRequired()) {
                requestDeviceAdministratorAccess();
            }
            // Check for any incoming SAFE notifications if needed
            else if ((MdmRuntime.getSettings().SAFEPending.getValue() == true) && (MdmRuntime.getCompliance().isSafeSupported()) && (MdmRuntime.getCompliance().handleSafePending())) {
                ;
            }
            // Otherwise run a silent compliance sync in the background
            else {
                // Compliance sync runs before app synchronization on one background thread, and
                // the thread is started only after setup has completed.
                Thread thread = new Thread() {
                    @Override
                    public void run() {

                        MdmRuntime.getCompliance().sync(Compliance.SyncMode.SilentExceptRequiredItems);
                        MdmRuntime.getAppManager().synchronize();
                    }
                };

                if (MdmRuntime.getSettings().HasInitialized.getValue()) {
                    thread.start();
                }
            }
        } catch (Exception ex) {
            MdmRuntime.getLogger().log(LOG_SOURCE, LogLevel.Error, "onResume", ex);
        }
    }

    @Override
    protected void onStart() {

        try {
            MdmRuntime.getLogger().log(LOG_SOURCE, LogLevel.Verbose, "Activity started.");
            super.onStart();

            // Starts ApplicationService with the compliance action each time the activity becomes
            // visible.
            ApplicationServiceManager.startServiceWithAction(this, ApplicationService.Actions.ACTION_COMPLIANCE);

            List<Account> androidAccounts = AndroidWorkManager.getAccounts();
            // A null account list is skipped; an empty one triggers the Google account prompt,
            // which itself does nothing unless this app is the profile owner.
            if ((androidAccounts != null) && (androidAccounts.size() == 0)) {
                addGoogleAccount();
            }

            // If the UI is disabled, hide this activity once the user attempts to make this active.
            if (MdmRuntime.getDatabase().getFlag(Flag.FLG_EnableFullUserInterface) == false) {
                // Execution continues after finish(), so the drawer menu below is still adjusted.
                finish();
            }

            Menu menu = navigationView.getMenu();
            MenuItem menuItem = menu.findItem(R.id.StatusTabLink);
            // The Status link starts unchecked each time, and the debug-only links are made
            // visible only for debug builds.
            menuItem.setChecked(false);

            // hide the Connect link when there are no connections
            if (DirectoryManager.getDirectories().size() == 0) {
                menuItem = menu.findItem(R.id.ConnectTabLink);
                menuItem.setVisible(false);
            }

            if (MdmRuntime.getAppManager().isDebugBuild()) {
                menuItem = menu.findItem(R.id.DataUsageTabLink);
                menuItem.setVisible(true);

                menuItem = menu.findItem(R.id.VPNAppSeleciton);
                menuItem.setVisible(true);

                menuItem = menu.findItem(R.id.DemoApp);
                menuItem.setVisible(true);
            }
        } catch (Exception ex) {
            MdmRuntime.getLogger().log(LOG_SOURCE, LogLevel.Error, "onStart", ex);
        }
    }

    @Override
    public void onStop() {

        super.onStop();
        Log.d("MDMAPP", "onStop");
        MdmRuntime.isForeground = false;
    }
}
