/*
 * Gson-mapped Exchange account settings: server host, port and SSL choice, account identity and
 * display name, and sync options. The class has no logic, and any field can be null when its key
 * is absent.
 */
package com.pelvatix.common.JSONWebServices.Models;

import com.google.gson.annotations.SerializedName;

public class ExchangeServer
{
    @SerializedName("Host")
    public String Host;

    @SerializedName("Port")
    public Integer Port;

    /**
     * A null here means the JSON omitted the key, which is distinct from false; callers must pick
     * their own default.
     */
    @SerializedName("UseSsl")
    public Boolean UseSsl;

    @SerializedName("Domain")
    public String Domain;

    @SerializedName("UserAccountName")
    public String UserAccountName;

    @SerializedName("UserAccountEmail")
    public String UserAccountEmail;

    @SerializedName("AccountDisplayName")
    public String AccountDisplayName;

    @SerializedName("SyncInterval")
    public Integer SyncInterval;

    @SerializedName("SyncPastDays")
    public Integer SyncPastDays;

    @SerializedName("AllowMove")
    public Boolean AllowMove;
}
