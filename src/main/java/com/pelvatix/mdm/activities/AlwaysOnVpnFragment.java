/*
 * Shows the stored applications that provide a VPN service, plus one fixed package. Each resume
 * rebuilds the list. loadVpnApplications asks the package manager for services that handle the VPN
 * service action and collects their package names. It then keeps the stored applications whose
 * identifier matches one of those names, ignoring case, and gives them to ApplicationListAdapter.
 * Tapping a row reads that app's manifest restrictions through RestrictionsManager and retypes
 * choice and null entries as strings.
 */
package com.pelvatix.mdm.activities;

import android.annotation.TargetApi;
import android.app.ListActivity;
import android.content.Context;
import android.content.Intent;
import android.content.RestrictionEntry;
import android.content.RestrictionsManager;
import android.content.pm.ResolveInfo;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import com.pelvatix.common.JSONWebServices.Models.GroupsApplication;
import com.pelvatix.common.Logger;
import com.pelvatix.mdm.ApplicationListAdapter;
import com.pelvatix.mdm.MdmRuntime;
import com.pelvatix.mdm.R;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

@TargetApi(Build.VERSION_CODES.N)
public class AlwaysOnVpnFragment extends ListActivity {

    /**
     * This intent is only used as a query to resolve services; it is never started.
     */
    private static final Intent VPN_SERVICE_INTENT = new Intent("android.net.VpnService");

    /**
     * Loads the services that expose the android vpn service method of intercepting network
     * traffic.
     */
    private void loadVpnApplications() {
        try {
            List<GroupsApplication> remote = MdmRuntime.getDatabase().getApplications();
            List<GroupsApplication> local = new ArrayList<GroupsApplication>();

            // The set starts with one fixed package, so that package is listed even if it exposes
            // no VPN service. Being a HashSet, it also drops duplicates when several services come
            // from the same package.
            Set<String> whitelist = new HashSet<String>();
            whitelist.add("com.google.android.gm");

            for (ResolveInfo resolution : MdmRuntime.appContext.getPackageManager().queryIntentServices(
                    VPN_SERVICE_INTENT, 0)) {
                // Entries without serviceInfo carry no package name, so they are skipped.
                if (resolution.serviceInfo == null) {
                    continue;
                }

                whitelist.add(resolution.serviceInfo.packageName);
            }


            for (GroupsApplication ga : remote) {
                // The set is scanned with equalsIgnoreCase instead of contains so that case is
                // ignored; for example, identifier "Com.Example.Vpn" matches package
                // "com.example.vpn". The break stops an app from being added twice.
                for (String app : whitelist) {
                    if (ga.Identifier.equalsIgnoreCase(app)) {
                        local.add(ga);
                        break;
                    }
                }

                // This runs for every stored application, whether or not it matched.
                ga.IsInstalled = true;
            }

            ApplicationListAdapter adapter = new ApplicationListAdapter(local);

            setListAdapter(adapter);
        } catch (Exception ex) {
            // Any failure, such as a null database, list or identifier, is logged here and leaves
            // the current adapter in place.
            MdmRuntime.getLogger().log("AlwaysOnVpnFragment", Logger.LogLevel.Error,
                    "loadApplicationlist", ex);
        }
    }

    private void upgradeRestrictionTypes(List<RestrictionEntry> restr) {
        // Entries are changed in place: choice and null types become string, and all other types
        // are left as they are.
        for (RestrictionEntry e : restr) {
            if (e.getType() == RestrictionEntry.TYPE_CHOICE
                    || e.getType() == RestrictionEntry.TYPE_NULL) {
                e.setType(RestrictionEntry.TYPE_STRING);
            }
        }
    }

    public void onApplicationClick(AdapterView<?> parent, View view, int position, long id) {
        try {
            ApplicationListAdapter adapter = (ApplicationListAdapter) parent.getAdapter();
            GroupsApplication item = adapter.getItem(position);

            // Null or empty identifiers are skipped because getManifestRestrictions needs a
            // package name.
            if (!TextUtils.isEmpty(item.Identifier)) {
                try {
                    RestrictionsManager restr = (RestrictionsManager)
                            getSystemService(Context.RESTRICTIONS_SERVICE);
                    // The returned entries are retyped in place; the list is not kept after this
                    // call.
                    upgradeRestrictionTypes(restr.getManifestRestrictions(item.Identifier));
                } catch (NullPointerException ne) {
                    // ignored
                }
            }
        } catch (Exception ex) {
            // ignored
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        try {
            super.onCreate(savedInstanceState);

            setContentView(R.layout.applications);
            ListView listview = getListView();
            listview.setTextFilterEnabled(false);

            // Row clicks go to onApplicationClick, which reads the adapter back from the parent
            // view.
            listview.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position,
                                        long id) {
                    onApplicationClick(parent, view, position, id);
                }
            });

        } catch (Exception ex) {
            MdmRuntime.getLogger().log("AlwaysOnVpnFragment", Logger.LogLevel.Error, "onCreate", ex);
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        // Reloading in onResume picks up packages that were installed or removed while the
        // activity was paused.
        loadVpnApplications();
    }
}
