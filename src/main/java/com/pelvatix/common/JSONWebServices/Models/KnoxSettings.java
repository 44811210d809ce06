/*
 * Gson-mapped Knox container policy that extends ConfigConstants.BaseModel. Keys prefixed FLG_ map
 * to Flag enum fields, and keys prefixed SET_ map to Integer or PasswordQuality fields. The Java
 * field names drop these prefixes, so the annotation, not the field name, fixes the wire key.
 */
package com.pelvatix.common.JSONWebServices.Models;

import com.google.gson.annotations.SerializedName;
import com.pelvatix.common.JSONWebServices.Enums.Flag;
import com.pelvatix.common.JSONWebServices.Enums.PasswordQuality;
import com.pelvatix.common.ConfigConstants;

public class KnoxSettings extends ConfigConstants.BaseModel
{
    /**
     * Flag values come from the Flag enum. A JSON value with no matching constant is read by
     * Gson's enum adapter as null.
     */
    @SerializedName("FLG_AirCommand")
    public Flag AirCommand;

    @SerializedName("SET_AutoLock")
    public Integer AutoLock;

    @SerializedName("FLG_AllowAllShare")
    public Flag AllowAllShare;

    @SerializedName("FLG_AllowCamera")
    public Flag AllowCamera;

    @SerializedName("FLG_AllowClipboard")
    public Flag AllowClipboard;

    @SerializedName("FLG_AllowExportFiles")
    public Flag AllowExportFiles;

    @SerializedName("FLG_AllowImportFiles")
    public Flag AllowImportFiles;

    @SerializedName("FLG_AllowPrint")
    public Flag AllowPrint;

    @SerializedName("FLG_AllowScreenCapture")
    public Flag AllowScreenCapture;

    @SerializedName("FLG_AllowShortcut")
    public Flag AllowShortcut;

    /**
     * Numeric limits are Integer, so an absent key leaves null. Callers must decide what null
     * means before applying a limit.
     */
    @SerializedName("SET_FailedAttemptsBeforeWipe")
    public Integer FailedAttemptsBeforeWipe;

    @SerializedName("SET_MinPasswordLetters")
    public Integer MinPasswordLetters;

    @SerializedName("SET_MinPasswordNumeric")
    public Integer MinPasswordNumeric;

    @SerializedName("SET_MinPasswordSymbols")
    public Integer MinPasswordSymbols;

    @SerializedName("SET_MinPasswordUppercase")
    public Integer MinPasswordUppercase;

    @SerializedName("SET_PasswordLength")
    public Integer PasswordLength;

    @SerializedName("SET_PasswordQuality")
    public PasswordQuality PasswordQuality;

    @SerializedName("SET_ScreenTimeout")
    public Integer ScreenTimeout;
}
