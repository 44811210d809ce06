/*
 * Shows whether the user is signed in to a network and lists the names of the directories
 * DirectoryManager returns, building a new list adapter on each refresh.
 */
package com.pelvatix.mdm.activities;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.pelvatix.common.DirectoryEntry;
import com.pelvatix.common.DirectoryManager;
import com.pelvatix.mdm.R;

import java.util.ArrayList;
import java.util.List;

/**
 * The Connect tab: the connections (hotspot directories) of the configuration.
 */
public class ConnectFragment extends Fragment {
    /**
     * Set in onCreateView; refreshConnectionView reads it, so it may be called only after the view
     * exists.
     */
    private View rootView;

    public ConnectFragment() {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_connect, container, false);
        // The first draw shows the signed-out text; callers pass true later once the user is
        // signed in.
        refreshConnectionView(false);
        return rootView;
    }

    /**
     * isAuthenticated tells whether the user is signed in on the current connection.
     */
    public void refreshConnectionView(boolean isAuthenticated) {
        TextView status = rootView.findViewById(R.id.connect_status);
        status.setText(isAuthenticated ? "Signed in to the network" : "Not signed in to a network");

        List<String> names = new ArrayList<String>();
        for (DirectoryEntry entry : DirectoryManager.getDirectories()) {
            names.add(entry.name);
        }
        ListView list = rootView.findViewById(R.id.connect_list);
        // A fresh adapter per refresh, so the list matches the directories as they are at that
        // moment.
        list.setAdapter(new ArrayAdapter<String>(rootView.getContext(), android.R.layout.simple_list_item_1, names));
    }
}
