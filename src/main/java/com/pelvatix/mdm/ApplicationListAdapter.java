/*
 * Feeds a ListView of managed applications, building one row per GroupsApplication from a list
 * that callers may replace or leave null. getView picks either a header row or a full application
 * row. For full rows it combines the app's installed and mandatory flags with the install
 * tracker's record to set the action button's text. The button's click handler reads the row index
 * back from its hint, then either starts an uninstall through AppInstaller or passes the tap to
 * the ListView's item click handler, so the list's own listener drives installs. Every accessor
 * catches exceptions, logs them through MdmRuntime's logger and returns a neutral value.
 */
package com.pelvatix.mdm;

import android.content.pm.PackageManager;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.pelvatix.common.JSONWebServices.Models.GroupsApplication;
import com.pelvatix.common.Logger;
import com.pelvatix.common.JSONWebServices.Enums.ClientType;
import com.pelvatix.common.SessionRecord;

import java.io.File;
import java.util.List;

public class ApplicationListAdapter extends BaseAdapter {
    private static String TAG = "ApplicationListAdapter";
    /**
     * Held by reference, not copied; null is allowed and reads as an empty list.
     */
    private List<GroupsApplication> applications;

    public ApplicationListAdapter(List<GroupsApplication> apps) {
        this.applications = apps;
    }

    /**
     * Only swaps the reference; the owning ListView redraws once notifyDataSetChanged is called on
     * this adapter.
     */
    public void setApplications(List<GroupsApplication> apps) {
        this.applications = apps;
    }

    @Override
    public int getCount() {
        int size;
        try {
            if (this.applications != null) {
                size = this.applications.size();
            } else {
                size = 0;
            }
            return size;
        } catch (Exception ex) {
            MdmRuntime.getLogger().log(TAG, Logger.LogLevel.Error, "getCount", ex);
            return 0;
        }
    }

    @Override
    public GroupsApplication getItem(int position) {
        // A null list gives null; an out-of-range position throws inside the try, is logged, and
        // also gives null.
        GroupsApplication application = null;
        try {
            if (this.applications != null) {
                application = this.applications.get(position);
            }
            return application;
        } catch (Exception ex) {
            MdmRuntime.getLogger().log(TAG, Logger.LogLevel.Error, "getItem", ex);
            return null;
        }
    }

    @Override
    public long getItemId(int position) {
        long index = 0;
        try {
            if (this.applications != null) {
                // The id is the item's hashCode, so equal items share an id; a null list yields 0,
                // and so does an out-of-range position through the catch.
                index = this.applications.get(position).hashCode();
            }
            return index;
        } catch (Exception ex) {
            MdmRuntime.getLogger().log(TAG, Logger.LogLevel.Error, "getItemId", ex);
            return 0;
        }
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View rowView = convertView;
        try {
            GroupsApplication application = getItem(position);
            SessionRecord sessionRecord;
            // Rows whose Identifier equals HEADER in any letter case become separators showing
            // AppName; a null item from getItem throws here, and the catch returns convertView.
            if (application.Identifier.compareToIgnoreCase("HEADER") == 0) {
                rowView = LayoutInflater.from(MdmRuntime.appContext).inflate(R.layout.list_item_application_header, parent, false);
                TextView textSeparator = rowView.findViewById(R.id.textSeparator);
                textSeparator.setText(application.AppName);
            } else {
                rowView = LayoutInflater.from(MdmRuntime.appContext).inflate(R.layout.list_item_application, parent, false);
                TextView txtName = rowView.findViewById(R.id.TextView_name);
                TextView txtIdentifier = rowView.findViewById(R.id.TextView_identifier);
                TextView txtVersion = rowView.findViewById(R.id.TextView_version);
                TextView txtInstallStatus = rowView.findViewById(R.id.TextView_install);
                ImageView imgIcon = rowView.findViewById(R.id.ImageView_icon);
                TextView txtDesc = rowView.findViewById(R.id.TextView_description);
                TextView txtStatus = rowView.findViewById(R.id.TextView_status);
                // The row position is kept in the hint of the install button
                txtInstallStatus.setHint(String.valueOf(position));
                txtInstallStatus.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        try {
                            TextView textView = (TextView) v;
                            // The label decides the action: the Uninstall label uninstalls, and
                            // any other label is treated as an install tap.
                            if (textView.getText().equals("Uninstall")) {
                                int row = Integer.parseInt(textView.getHint().toString());
                                GroupsApplication application = ApplicationListAdapter.this.getItem(row);
                                // The status view is looked up from the view three parents up, so
                                // this depends on the nesting depth of list_item_application.
                                TextView txtStatus = ((View) textView.getParent().getParent().getParent()).findViewById(R.id.txt_installstatus);
                                txtStatus.setVisibility(View.VISIBLE);
                                txtStatus.setText("Uninstalling...");
                                AppInstaller.uninstall(application.Identifier);
                                return;
                            }
                            textView.setText("Installing");
                            int row = Integer.parseInt(textView.getHint().toString());
                            // The fourth parent is cast to ListView, so adding or removing a level
                            // in the row layout breaks this cast.
                            ListView list = (ListView) textView.getParent().getParent().getParent().getParent();
                            list.requestFocusFromTouch();
                            list.setSelection(row);
                            // Pass the tap on to the list's item click handler
                            list.performItemClick(list.getAdapter().getView(row, null, null), row, (long) row);
                        } catch (Exception ex) {
                            MdmRuntime.getLogger().log(ApplicationListAdapter.TAG, Logger.LogLevel.Error, "App install Textview setOnClickListener: ", ex);
                        }
                    }
                });
                // The tracker record is keyed by SysID; a null SysID makes intValue throw, and the
                // whole row falls back to the catch.
                sessionRecord = MdmRuntime.getInstallTracker().getRecord(application.SysID.intValue());
                boolean requiresInstall = false;
                // Only when the record's timestamp is -1 and its retries differ from SysID is the
                // label chosen from the app flags; otherwise an installed app has its record
                // removed and its button hidden, and an app not yet installed shows Installing.
                if (sessionRecord.timestamp == -1 && sessionRecord.retries != application.SysID.intValue()) {
                    // The label is taken from the tap_to_install string array at the index given
                    // by the RovaClient client type's value.
                    txtInstallStatus.setText(MdmRuntime.appContext.getResources().getStringArray(R.array.tap_to_install)[ClientType.RovaClient.getValue()]);
                    // Cases: installed and not mandatory gives Uninstall unless it is this app's
                    // own package; installed and mandatory hides the button; not installed and not
                    // mandatory keeps the tap-to-install label and sets the status to AVAILABLE;
                    // not installed and mandatory shows Required or Pending.
                    if (application.IsInstalled || !application.Mandatory) {
                        if (application.IsInstalled || application.Mandatory) {
                            if (application.IsInstalled) {
                                if (!application.Mandatory) {
                                    if (!MdmRuntime.appContext.getPackageName().equalsIgnoreCase(application.Identifier)) {
                                        txtInstallStatus.setText("Uninstall");
                                    }
                                }
                                // An Uninstall button stays.
                                if (!"Uninstall".contentEquals(txtInstallStatus.getText())) {
                                    txtInstallStatus.setVisibility(View.GONE);
                                }
                            }
                        } else {
                            txtStatus.setText("AVAILABLE");
                        }
                    } else {
                        // For a mandatory app not yet installed, the app manager decides between
                        // Required and Pending.
                        if (MdmRuntime.getAppManager().isRequired(application)) {
                            requiresInstall = true;
                        }
                        if (requiresInstall) {
                            txtInstallStatus.setText("Required");
                        } else {
                            txtInstallStatus.setText("Pending");
                        }
                    }
                } else {
                    if (application.IsInstalled) {
                        MdmRuntime.getInstallTracker().removeRecord(application.SysID.intValue());
                        txtInstallStatus.setVisibility(View.GONE);
                    } else {
                        txtInstallStatus.setText("Installing");
                    }
                }
                txtName.setText(application.AppName);
                txtIdentifier.setText(application.Identifier);
                txtVersion.setText("Version " + application.Version);
                // The text is set before this check, so a null or empty Version still gets text
                // but its view is hidden.
                if (application.Version == null || application.Version.equals("")) {
                    txtVersion.setVisibility(View.GONE);
                }
                if (application.IsInstalled) {
                    try {
                        // A NameNotFoundException leaves the layout's default icon in place.
                        imgIcon.setImageDrawable(MdmRuntime.appContext.getPackageManager().getApplicationIcon(application.Identifier));
                    } catch (PackageManager.NameNotFoundException e) {
                    }
                } else {
                    // Apps not yet installed use an icon file from the app manager; a null file
                    // leaves the default icon.
                    File file = MdmRuntime.getAppManager().getIconFile(application.Identifier);
                    if (file != null) {
                        imgIcon.setImageDrawable(Drawable.createFromPath(file.toString()));
                    }
                }
                // An empty or null description leaves the layout's default text.
                if (!TextUtils.isEmpty(application.Description)) {
                    txtDesc.setText(application.Description);
                }
            }
            return rowView;
        } catch (Exception ex) {
            MdmRuntime.getLogger().log(TAG, Logger.LogLevel.Error, "getView", ex);
            return rowView;
        }
    }
}
