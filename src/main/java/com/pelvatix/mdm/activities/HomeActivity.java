/*
 * Acts as a locked home screen when the stored app-lock policy names this package. It shows icons
 * for the policy's applications that are installed, launches an app on tap, disables the status
 * bar when device owner, and ignores Back. A handler runs delayed runnables that switch between
 * showing the action bar and controls and hiding them behind immersive system UI flags. The exit
 * control disables this component, clears preferred activities, opens the normal home screen,
 * re-enables the status bar and finishes. For any other policy it shows a splash and schedules
 * LaunchActivity.
 */
package com.pelvatix.mdm.activities;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Activity;
import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;

import com.pelvatix.common.AndroidWorkPolicy;
import com.pelvatix.common.JSONWebServices.Models.DevicePolicyAppLock;
import com.pelvatix.common.JSONWebServices.Models.GroupsApplication;
import com.pelvatix.common.Logger;
import com.pelvatix.mdm.DeviceAdminReceiver;
import com.pelvatix.mdm.MdmRuntime;
import com.pelvatix.mdm.R;

import java.util.ArrayList;
import java.util.List;

public class HomeActivity extends AppCompatActivity {
    /**
     * Filled by loadApplicationList, which clears and refills it instead of replacing it.
     */
    private List<PackageInfo> installedPackages = null;

    /**
     * True after enterFullscreen shows the controls, false after hideControls hides them;
     * toggleFullscreen reads it to switch to the other state.
     */
    private boolean fullscreen;
    /**
     * Created on the thread that constructs the activity, so all UI runnables posted here run on
     * that thread.
     */
    private final Handler handler = new Handler();
    private View fullscreenContent;
    private View fullscreenControls;
    /**
     * Hides the status and navigation bars with sticky immersive flags; posted 300 ms after the
     * controls are hidden.
     */
    private final Runnable hideSystemUiRunnable = new Runnable() {
        @SuppressLint("InlinedApi")
        @Override
        public void run() {
            fullscreenContent.setSystemUiVisibility(
                    View.SYSTEM_UI_FLAG_LOW_PROFILE
                            | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
                            | View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                            | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                            | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                            | View.SYSTEM_UI_FLAG_FULLSCREEN);
        }
    };

    private final Runnable showControlsRunnable = new Runnable() {
        @Override
        public void run() {
            ActionBar actionBar = getSupportActionBar();
            if (actionBar != null) {
                actionBar.show();
            }
            fullscreenControls.setVisibility(View.VISIBLE);
        }
    };
    private final Runnable hideControlsRunnable = new Runnable() {
        @Override
        public void run() {
            hideControls();
        }
    };

    /**
     * Removing any pending hide first leaves only one pending hide, at the newest delay.
     */
    private void scheduleHideControls(int delayMs) {
        handler.removeCallbacks(hideControlsRunnable);
        handler.postDelayed(hideControlsRunnable, delayMs);
    }

    private void hideControls() {
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.hide();
        }
        fullscreenControls.setVisibility(View.GONE);
        fullscreen = false;

        // Schedule a runnable to hide the system UI.
        handler.removeCallbacks(showControlsRunnable);
        // The pending show was cancelled just above, so a quick hide after a show leaves the
        // controls hidden.
        handler.postDelayed(hideSystemUiRunnable, 300);
    }

    /**
     * Acts on the first touch event rather than a click, and returns false so the event is not
     * consumed. Disabling this component and clearing preferred activities come before the home
     * intent, so Home is not routed back here.
     */
    private final View.OnTouchListener exitTouchListener = new View.OnTouchListener() {
        @TargetApi(23)
        @Override
        public boolean onTouch(View v, MotionEvent event) {
            //Disable the homescreen
            MdmRuntime.appContext.getPackageManager().setComponentEnabledSetting(
                    new ComponentName(MdmRuntime.appContext, HomeActivity.class),
                    PackageManager.COMPONENT_ENABLED_STATE_DISABLED,
                    PackageManager.DONT_KILL_APP);

            //Remove ourselves from Home Launcher priority
            AndroidWorkPolicy.clearPackagePreferredActivities(MdmRuntime.appContext, DeviceAdminReceiver.getComponentName(MdmRuntime.appContext));

            //Launch the Home Screen
            Intent intent = new Intent(Intent.ACTION_MAIN);
            // NEW_TASK lets the chosen launcher open in its own task.
            intent.addCategory(Intent.CATEGORY_HOME);
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(intent);

            //Enable the status bar
            if (AndroidWorkPolicy.isDeviceOwner(MdmRuntime.appContext)) {
                DevicePolicyManager mManager = (DevicePolicyManager) MdmRuntime.appContext.getSystemService(DEVICE_POLICY_SERVICE);
                mManager.setStatusBarDisabled (DeviceAdminReceiver.getComponentName(MdmRuntime.appContext), false);
            }

            //Exit
            HomeActivity.this.finish();

            return false;
        }
    };

    /**
     * With controls shown it hides them; with controls hidden it shows them.
     */
    private void toggleFullscreen() {
        if (fullscreen) {
            hideControls();
        } else {
            enterFullscreen();
        }
    }

    @SuppressLint("InlinedApi")
    private void enterFullscreen() {
        // Lays content out under the system bars without hiding them, cancels any pending
        // immersive hide, and shows the controls 300 ms later.
        fullscreenContent.setSystemUiVisibility(
                View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                        | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION);
        fullscreen = true;

        handler.removeCallbacks(hideSystemUiRunnable);
        handler.postDelayed(showControlsRunnable, 300);
    }


    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        // Hides the controls 100 ms after creation; the immersive flags follow 300 ms after that,
        // about 400 ms in all.
        scheduleHideControls(100);
    }

    /**
     * Back is swallowed, so the exit control is the way out of the kiosk.
     */
    @Override
    public void onBackPressed() {
        //Do nothing
    }

    /**
     * Keeps only the database applications that the package manager finds installed and returns
     * how many it kept. Any other exception ends the work early: it is logged and the count so far
     * is returned, with the list filled up to that point.
     */
    private int loadApplicationList()
    {
        int count =0;
        try {
            if (installedPackages != null) {
                installedPackages.clear();
            } else {
                installedPackages = new ArrayList<PackageInfo>();
            }

            List<GroupsApplication> applications = MdmRuntime.getDatabase().getApplications();
            for (GroupsApplication app : applications)
            {
                String packagename = app.Identifier;
                PackageManager mPm = MdmRuntime.appContext.getPackageManager();

                try {
                    PackageInfo packageinfo = mPm.getPackageInfo(packagename, 0);

                    installedPackages.add(packageinfo);
                    count++;
                }
                catch (PackageManager.NameNotFoundException e) {
                    // Not installed, skip it.
                }
            }
        }
        catch (Exception e)
        {
            MdmRuntime.getLogger().log("HomeActivity.loadApplicationlist", Logger.LogLevel.Error, "loadApplicationlist", e );
        }
        return count;
    }

    @TargetApi(23)
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        try {
            // Initializes the shared runtime with the application context on first use, and
            // requests finish when that fails.
            if (!MdmRuntime.isInitialized()) {
                MdmRuntime.initialize(this.getApplicationContext());
            }
            if (!MdmRuntime.isInitialized()) {
                super.finish();
            }

            DevicePolicyAppLock policyApplock = MdmRuntime.getDatabase().getModelStore(DevicePolicyAppLock.class).get();

            String app = policyApplock.Identifier;
            // The kiosk layout is used only when the policy identifier equals this package name,
            // ignoring case; an empty or different identifier takes the splash branch.
            if (!TextUtils.isEmpty(app) && app.compareToIgnoreCase(this.getPackageName()) == 0)
            {

            setContentView(R.layout.activity_launcher);

            fullscreen = true;
            // Set up the user interaction to manually show or hide the system UI.
            fullscreenControls = findViewById(R.id.fullscreen_content_controls);
            fullscreenContent = findViewById(R.id.fullscreen_content);
            fullscreenContent.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    toggleFullscreen();
                }
            });

            View img_close = findViewById(R.id.image_exit);
            img_close.setOnTouchListener(exitTouchListener);

            RelativeLayout app_icons = (RelativeLayout) findViewById(R.id.app_icons);

            //Load the application list
            loadApplicationList();

           //Draw a dock with the icons
           PackageManager pm = getPackageManager();
           // Icons are placed by index, with a left margin of the current icon's bitmap width
           // times its index. For example, with 96-pixel bitmaps the third icon (ix 2) gets a
           // 192-pixel margin, and non-bitmap drawables count as 96 wide.
           int ix = 0;
           for (final PackageInfo info : installedPackages) {

                RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);

                Drawable icon = pm.getApplicationIcon(info.packageName);

                BitmapFactory.Options options = new BitmapFactory.Options();
                options.inTargetDensity = DisplayMetrics.DENSITY_DEFAULT;

                int width = 96;
                if (icon instanceof BitmapDrawable) {
                    Bitmap bitmap = ((BitmapDrawable) icon).getBitmap();
                    if (bitmap != null) width = bitmap.getWidth();
                }
                params.setMargins(width * ix, 0, 0, 0);
                ix++;

                ImageView imageView = new ImageView(this);
                imageView.setLayoutParams(params);
                imageView.setImageDrawable(icon);

                // Each listener captures its own final PackageInfo, so a tap launches that icon's
                // package.
                imageView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        Intent launchIntent = MdmRuntime.appContext.getPackageManager().getLaunchIntentForPackage(info.packageName);
                        // An app without a launcher activity has no launch intent and isn't started.
                        if (launchIntent != null) {
                            MdmRuntime.appContext.startActivity(launchIntent);
                        }
                    }
                });

                app_icons.addView(imageView);
            }
            // The status bar stays disabled while the kiosk is shown; the exit control re-enables
            // it.
            if (AndroidWorkPolicy.isDeviceOwner(this))
            {
                DevicePolicyManager mManager = (DevicePolicyManager) getSystemService(DEVICE_POLICY_SERVICE);
                mManager.setStatusBarDisabled (DeviceAdminReceiver.getComponentName(HomeActivity.this), true);
            }
            }
            else
            {
                // finish() does not cancel the posted runnable, so LaunchActivity still opens
                // about 5 seconds later.
                setContentView(R.layout.splash);
                final Activity activity = this;
                Handler handler = new Handler();
                handler.postDelayed(new Runnable() {
                    public void run() {
                        Intent intent = new Intent(activity, LaunchActivity.class);
                        activity.startActivity(intent);
                    }
                }, 5000);

                finish();
            }
        }
        catch (Exception e)
        {
            MdmRuntime.getLogger().log("HomeActivity", Logger.LogLevel.Error, "onCreate", e);
            // Without its controls the kiosk can't be shown, so the screen closes instead of
            // staying blank.
            if (fullscreenControls == null) {
                finish();
            }
        }
    }
}
