/*
 * Shows the setup wizard layout as a final error screen after management setup fails. The message
 * is replaced with an error string, the option choice and the back button are hidden, and the next
 * button becomes an exit button. Pressing exit closes the task and sends a RESET action to
 * ApplicationService. That action carries flags asking the service to cancel its alarm, delete its
 * database and disable its Wi-Fi and device-admin receivers.
 */
package com.pelvatix.mdm.activities;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.android.setupwizardlib.SetupWizardLayout;
import com.android.setupwizardlib.view.NavigationBar;
import com.pelvatix.mdm.ApplicationService;
import com.pelvatix.mdm.R;

@TargetApi(21)
public class SetupAuthManagementFailure extends Activity implements NavigationBar.NavigationBarListener {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.setup_sync_auth_management_activity);
        SetupWizardLayout setupWizardLayout = (SetupWizardLayout) findViewById(R.id.setup_wizard_layout);
        NavigationBar navigationBar = setupWizardLayout.getNavigationBar();
        navigationBar.setNavigationBarListener(this);
        navigationBar.getNextButton().setText(R.string.provisioning_exit_button_text);
        TextView managementMessage = (TextView) setupWizardLayout.findViewById(R.id.management_message);
        managementMessage.setText(R.string.setup_management_error);

        // This layout is shared with the setup screen, so the provisioning choices it contains are
        // hidden here.
        RadioGroup options = (RadioGroup)findViewById(R.id.setup_options);
        options.setVisibility(View.GONE);

        navigationBar.getBackButton().setVisibility(View.GONE);
    }

    @Override
    public void onNavigateBack() {
        //no back button
    }

    @Override
    public void onNavigateNext() {
        finishAndRemoveTask();
        //cancel the service alarm
        Intent cancelAlarm = new Intent(this, ApplicationService.class);
        cancelAlarm.setAction(ApplicationService.Actions.RESET);
        // Each extra is a boolean true under a literal string key, prefix included, rather than a
        // constant read from ApplicationService.
        cancelAlarm.putExtra("ApplicationService.EXTRA_CANCEL_ALARM", true);
        cancelAlarm.putExtra("ApplicationService.EXTRA_DELETE_DATABASE", true);
        cancelAlarm.putExtra("ApplicationService.EXTRA_DISABLE_WIFI_RECEIVER", true);
        cancelAlarm.putExtra("ApplicationService.EXTRA_DISABLE_DEVICE_ADMIN_RECEIVER", true);
        this.startService(cancelAlarm);
        finish();
    }

    @Override
    public void onResume() {
        super.onResume();
    }
}
