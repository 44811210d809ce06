package com.pelvatix.common;

import com.pelvatix.common.JSONWebServices.Models.CompliancePolicy;
import com.pelvatix.common.JSONWebServices.Models.ExchangeServer;
import com.pelvatix.common.JSONWebServices.Models.GroupsApplication;
import com.pelvatix.common.JSONWebServices.Models.VpnGateway;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The stored policy as the compliance and policy code reads it, and the app lists that code keeps
 * (sources and kinds: the ClientDatabase.LIST_* constants). All of it lives in the ClientDatabase.
 */
public class PolicyStore {
    /** The compliance checklist, one item a policy type; read by the UI while the checks update it. */
    public static final List<Compliance.PolicyItem> policyItems = new CopyOnWriteArrayList<Compliance.PolicyItem>();

    private final ClientDatabase database;

    public PolicyStore(ClientDatabase database) {
        this.database = database;
    }

    public List<GroupsApplication> getGroupsApplications() {
        return database.getApplications();
    }

    public List<ExchangeServer> getExchangeServers() {
        return database.readModels(ExchangeServer.class);
    }

    public List<VpnGateway> getVpnGateways() {
        return database.readModels(VpnGateway.class);
    }

    /**
     * The compliance policy for the event id (a Compliance.PolicyType ordinal), or null.
     */
    public CompliancePolicy getCompliancePolicy(int eventId) {
        return database.readModel(CompliancePolicy.class, String.valueOf(eventId));
    }

    /**
     * A copy of the list's entries; changing it changes nothing stored.
     */
    public List<String> getStoredList(int source, int kind) {
        return database.getSoftwareList(source, kind);
    }

    public void addListEntry(String pkg, int source, int kind) {
        database.addSoftwareListEntry(pkg, source, kind);
    }

    public void removeListEntry(String pkg, int source, int kind) {
        database.removeSoftwareListEntry(pkg, source, kind);
    }
}
