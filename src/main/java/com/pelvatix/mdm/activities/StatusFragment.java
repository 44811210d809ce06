/*
 * Shows the device's compliance policies from PolicyStore.policyItems as a table of rows, each
 * marked as passing or failing, with an overall pass or fail banner above them. Failing rows are
 * clickable and start a remedy chosen by policy type, such as password setup, a system settings
 * page or the credential dialog. Pulling to refresh runs ComplianceRefreshTask, which re-evaluates
 * compliance silently on a background thread and then rebuilds the table on the UI thread. A
 * result for request code 1 marks the location policy as passed or failed and rebuilds the table.
 * refreshPolicyView relies on rootView and swipeRefreshLayout, which onCreateView sets, and each
 * failing row's id holds its PolicyType ordinal so the click handler can map it back.
 */
package com.pelvatix.mdm.activities;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.provider.Settings;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.pelvatix.common.Compliance.CheckMode;
import com.pelvatix.common.Compliance.PolicyItem;
import com.pelvatix.common.Compliance.PolicyResult;
import com.pelvatix.common.Compliance.PolicyType;
import com.pelvatix.common.CredentialRequest;
import com.pelvatix.common.Logger;
import com.pelvatix.common.PermissionUtils;
import com.pelvatix.common.PolicyStore;
import com.pelvatix.mdm.DeviceAdminReceiver;
import com.pelvatix.mdm.LocationUtility;
import com.pelvatix.mdm.MdmApp;
import com.pelvatix.mdm.MdmRuntime;
import com.pelvatix.mdm.R;

public class StatusFragment extends Fragment {
    /**
     * Set in onCreateView; refreshPolicyView looks up all its views through this field, so it must
     * run only after the view has been created.
     */
    View rootView = null;
    /**
     * refreshPolicyView stops this spinner in its finally block, so every rebuild, including a
     * failed one, clears the refresh indicator.
     */
    private SwipeRefreshLayout swipeRefreshLayout;

    /**
     * The Fragment framework recreates fragments through a public no-argument constructor, so this
     * one must stay.
     */
    public StatusFragment() {
    }

    @Override
    public View onCreateView(
            LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // Any exception while inflating or wiring the view is swallowed, and rootView is returned
        // as it stands at that point.
        try {
            rootView = inflater.inflate(R.layout.activity_status, container, false);
            swipeRefreshLayout = rootView.findViewById(R.id.statusswiperefresh);

            swipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
                @Override
                public void onRefresh() {
                    // Each pull starts a new task. Evaluation runs off the main thread, and the
                    // table is rebuilt only once the task has finished.
                    new ComplianceRefreshTask().execute();
                }
            });

            // Builds the table from whatever the store holds now, without evaluating compliance
            // again.
            refreshPolicyView();
        } catch (Exception e) {
        }
        return rootView;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data){
        // Only request code 1 is handled, as the location request. The tracker is told the request
        // has finished before the result code is checked.
        if (requestCode == 1) {
            MdmApp.complianceTracker.onLocationRequestFinished();
            // Make sure the request was successful
            if (resultCode == Activity.RESULT_OK) {
                // Only the first LocationAccessRequired item is updated, because the loop breaks
                // after it.
                for (PolicyItem item : PolicyStore.policyItems){
                    if (item.type == PolicyType.LocationAccessRequired){
                        item.result = PolicyResult.Compliant;
                        break;
                    }
                }
            }
            else if (resultCode == Activity.RESULT_CANCELED){
                for (PolicyItem item : PolicyStore.policyItems){
                    if (item.type == PolicyType.LocationAccessRequired){
                        item.result = PolicyResult.Failure;
                        break;
                    }

                }
            }
            else {
                // A result code other than OK or CANCELED leaves the items unchanged and skips the
                // redraw.
                return;
            }
            refreshPolicyView();
        }

    }
    /**
     * The id is a PolicyType ordinal that refreshPolicyView stored as the row id.
     * EnrollmentPolicy, JailBroken and PolicyEnforcementCompleted have no case here, so clicking
     * those rows does nothing. Any exception, including a failed cast of the host activity to
     * MainActivity, is swallowed.
     */
    public void onPolicyClicked(int id) {
        try {
            switch (PolicyType.GetValue(id)) {
                case DeviceAdministratorActive:
                    ((MainActivity) getActivity()).requestDeviceAdministratorAccess();
                    break;
                case PasswordSufficient:
                    // This string is the value of DevicePolicyManager.ACTION_SET_NEW_PASSWORD.
                    MdmApp.getPolicyManager().launchPasswordSetup("android.app.action.SET_NEW_PASSWORD");
                    break;
                case ParentPasswordSufficient:
                    // This string is the value of
                    // DevicePolicyManager.ACTION_SET_NEW_PARENT_PROFILE_PASSWORD, which sets the
                    // password of the parent profile rather than the profile the app runs in.
                    MdmApp.getPolicyManager().launchPasswordSetup("android.app.action.SET_NEW_PARENT_PROFILE_PASSWORD");
                    break;
                case RequiredAppsInstalled:
                    ((MainActivity) getActivity()).installRequiredApps();
                    break;
                case LocationAccessRequired: {
                    // If locations are selected but permission is missing, the app details
                    // settings page opens so the user can grant it, and the break skips
                    // requestLocationAccess. If permission is already granted, tracking is updated
                    // first. With no selected locations, the code goes straight to
                    // requestLocationAccess.
                    if (LocationUtility.getSelectedLocations().size() > 0) {
                        //if locations are selected....verify permission is granted

                        if (!PermissionUtils.hasLocationPermission(MdmRuntime.appContext)) {
                            Intent intent;
                            intent = new Intent();
                            intent.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                            // ACTION_APPLICATION_DETAILS_SETTINGS needs a "package:" URI naming
                            // the app so that it opens this app's own page.
                            Uri uri = Uri.fromParts("package", MdmRuntime.appContext.getPackageName(), null);
                            intent.setData(uri);
                            startActivity(intent);
                            break;
                        } else {
                            DeviceAdminReceiver.updateLocationTracking(MdmRuntime.appContext, false);

                        }
                    }
                    MdmApp.complianceTracker.requestLocationAccess(this);
                    break;
                }
                case PortalCredentialsRequired:
                    // The pending request is stored on MdmApp before the dialog is created and
                    // shown.
                    MdmApp.setCredentialRequest(new CredentialRequest(CredentialRequest.Type.RovaPortalCredentials, "Login Credentials"));
                    MdmApp.getCredentialDialog(getActivity()).show();
                    break;
                case DeviceEncryptionRequired:
                    MdmApp.getPolicyManager().requestEncryption();
                    break;
                case ReadDeviceUsage:
                    // Opens the system usage access screen. The user grants access there, and the
                    // row changes only after a later evaluation and refresh.
                    Intent usageIntent = new Intent(Settings.ACTION_USAGE_ACCESS_SETTINGS);
                    startActivity(usageIntent);
                    break;
            }
        } catch (Exception e) { }
    }

    /**
     * Clears the table and rebuilds it from scratch on every call. With an empty store, only the
     * rows are cleared, and the banner icon and text keep their previous state.
     */
    public void refreshPolicyView(){

        ImageView complianceStatusIcon = rootView.findViewById(R.id.ic_statusicon);
        try {
            // Starts true and becomes false as soon as a non-compliant row is added.
            boolean compliant = true;
            TableLayout policyListViewLayout = rootView.findViewById(R.id.PolicySummarylayout);   //parent of the policy rows

            if (PolicyStore.policyItems.isEmpty()) {
                policyListViewLayout.removeAllViews();
            } else {
                policyListViewLayout.removeAllViews();
                for (PolicyItem item : PolicyStore.policyItems) {
                    String s = "";
                    TableRow row = new TableRow(rootView.getContext());
                    // The inflated row replaces the TableRow created on the line above.
                    row = (TableRow) LayoutInflater.from(rootView.getContext()).inflate(R.layout.policy_item_layout, null, false);

                    // policy_item_layout must tag its icon "status" and its label "text", or these
                    // lookups fail.
                    ImageView statusIcon = row.findViewWithTag("status");
                    TextView t = row.findViewWithTag("text");
                    // Labels come from the policy_names array indexed by enum ordinal, so the
                    // array order must match PolicyType's order; for example, ordinal 3 reads the
                    // fourth entry. EnrollmentPolicy, PortalCredentialsRequired and
                    // PolicyEnforcementCompleted rows are skipped entirely when compliant.
                    switch (item.type) {
                        case EnrollmentPolicy:
                            if (item.result == PolicyResult.Compliant) {
                                continue;
                            }
                            s = rootView.getResources().getStringArray(R.array.policy_names)[item.type.ordinal()];
                            t.setText(s);
                            break;
                        case DeviceAdministratorActive:
                            s = rootView.getResources().getStringArray(R.array.policy_names)[item.type.ordinal()];
                            t.setText(s);
                            break;
                        case PasswordSufficient:
                            s = rootView.getResources().getStringArray(R.array.policy_names)[item.type.ordinal()];
                            t.setText(s);
                            break;
                        case ParentPasswordSufficient:
                            s = rootView.getResources().getStringArray(R.array.policy_names)[item.type.ordinal()];
                            t.setText(s);
                            break;
                        case RequiredAppsInstalled:
                            s = rootView.getResources().getStringArray(R.array.policy_names)[item.type.ordinal()];
                            t.setText(s);
                            break;
                        case LocationAccessRequired:
                            if (item.result == PolicyResult.Failure) {
                                // Runs on every rebuild while location access is failing, so each
                                // refresh shows the notice again.
                                MdmApp.complianceTracker.showLocationAccessNotice(this);
                            }
                            s = rootView.getResources().getStringArray(R.array.policy_names)[item.type.ordinal()];
                            t.setText(s);
                            break;
                        case PortalCredentialsRequired:
                            if (item.result == PolicyResult.Compliant) {
                                continue;
                            }
                            s = rootView.getResources().getStringArray(R.array.policy_names)[item.type.ordinal()];
                            t.setText(s);
                            break;
                        case JailBroken:
                            s = rootView.getResources().getStringArray(R.array.policy_names)[item.type.ordinal()];
                            t.setText(s);
                            break;
                        case DeviceEncryptionRequired:
                            s = rootView.getResources().getStringArray(R.array.policy_names)[item.type.ordinal()];
                            t.setText(s);
                            break;
                        case ReadDeviceUsage:
                            s = rootView.getResources().getStringArray(R.array.policy_names)[item.type.ordinal()];
                            t.setText(s);
                            break;
                        case PolicyEnforcementCompleted:
                            if (item.result == PolicyResult.Compliant) {
                                continue;
                            }
                            s = rootView.getResources().getStringArray(R.array.policy_names)[item.type.ordinal()];
                            t.setText(s);
                            break;
                    }

                    // Only Compliant counts as passing; any other result marks the row as failing
                    // and clears the overall flag.
                    if (item.result == PolicyResult.Compliant) {
                        statusIcon.setImageResource(R.drawable.ic_check_box_black_24dp);
                        t.setTextColor(getResources().getColor(R.color.textColor));
                        t.setTypeface(null, Typeface.NORMAL);
                    } else {
                        compliant = false;
                        t.setTextColor(getResources().getColor(R.color.colorAccent));
                        t.setTypeface(null, Typeface.ITALIC);
                        statusIcon.setImageResource(R.drawable.ic_error_black_24dp);
                        // the row id carries the policy type for the click handler
                        row.setId(item.type.ordinal());
                        row.setClickable(true);
                        row.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                onPolicyClicked(v.getId());
                            }
                        });
                    }
                    // The row spans the table width and is as tall as its content.
                    policyListViewLayout.addView(row, new TableLayout.LayoutParams(TableLayout.LayoutParams.MATCH_PARENT, TableLayout.LayoutParams.WRAP_CONTENT));
                }
                // Hidden rows are always compliant ones, so skipping them never changes the
                // overall result.
                if (compliant) {
                    complianceStatusIcon.setImageResource(R.drawable.compliant);

                    TextView t = rootView.findViewById(R.id.PolicyText);
                    t.setTypeface(null, Typeface.NORMAL);
                    t.setText("Device passed compliancy");
                } else {
                    complianceStatusIcon.setImageResource(R.drawable.icon_alert_red);
                    TextView t = rootView.findViewById(R.id.PolicyText);
                    t.setText("Device failed compliancy, click on the item to remedy");
                }
            }
        }catch (Exception e){
            // A failure part-way through leaves the rows added so far in the table and is logged
            // rather than thrown.
            MdmRuntime.getLogger().log("StatusFragment", Logger.LogLevel.Error, "refreshPolicyView", e);
        }finally {
            // Also runs when no pull-to-refresh is active, such as from onCreateView, where
            // stopping the spinner has no visible effect.
            swipeRefreshLayout.setRefreshing(false);
        }
    }

    /**
     * Re-evaluates compliance in the background and then redraws the table with the new results.
     */
    private class ComplianceRefreshTask extends AsyncTask<Void, Void, Void> {

        @Override
        protected Void doInBackground(Void... params) {
            try {
                // Silent mode runs the check in the background. Any exception is swallowed, so the
                // redraw still happens with whatever results the store holds.
                MdmApp.getPolicyManager().evaluateCompliance(CheckMode.Silent);

            }catch (Exception ex){
            }

            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);
            // onPostExecute runs on the UI thread, which the view changes in refreshPolicyView
            // require.
            refreshPolicyView();
        }
    }
}
