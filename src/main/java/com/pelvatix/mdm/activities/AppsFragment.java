/*
 * Lists the managed applications from the client database, with an empty view when there are none.
 * Tapping an application that is neither installed nor already being installed starts its install
 * and reloads the list.
 */
package com.pelvatix.mdm.activities;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;

import androidx.fragment.app.Fragment;

import com.pelvatix.common.JSONWebServices.Models.GroupsApplication;
import com.pelvatix.mdm.AppInstaller;
import com.pelvatix.mdm.ApplicationListAdapter;
import com.pelvatix.mdm.MdmRuntime;
import com.pelvatix.mdm.R;

/**
 * The Apps tab: the managed applications, each with its install state; tapping one that is not
 * installed installs it.
 */
public class AppsFragment extends Fragment {
    private ApplicationListAdapter adapter;

    public AppsFragment() {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_apps, container, false);
        ListView listView = rootView.findViewById(R.id.apps_list);
        listView.setEmptyView(rootView.findViewById(R.id.apps_empty));
        // Starts with no data; refreshAppsView fills it from the database.
        adapter = new ApplicationListAdapter(null);
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                GroupsApplication application = adapter.getItem(position);
                // A timestamp of -1 is the empty record InstallTracker returns when no install is
                // tracked for this SysID, so a second tap while an install is pending does
                // nothing.
                if (!application.IsInstalled && MdmRuntime.getInstallTracker().getRecord(application.SysID).timestamp == -1) {
                    AppInstaller.install(application);
                    refreshAppsView();
                }
            }
        });
        refreshAppsView();
        return rootView;
    }

    /**
     * Reloads the whole list from the database each time, then redraws it.
     */
    public void refreshAppsView() {
        adapter.setApplications(MdmRuntime.getDatabase().getApplications());
        adapter.notifyDataSetChanged();
    }
}
