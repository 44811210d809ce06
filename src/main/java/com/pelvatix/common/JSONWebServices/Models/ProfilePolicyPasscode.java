/*
 * Gson-mapped passcode policy that extends ConfigConstants.BaseModel. It holds Integer limits, a
 * PasswordQuality enum, and a static helper that fills in default values.
 */
package com.pelvatix.common.JSONWebServices.Models;

import com.google.gson.annotations.SerializedName;
import com.pelvatix.common.JSONWebServices.Enums.PasswordQuality;
import com.pelvatix.common.ConfigConstants;

public class ProfilePolicyPasscode extends ConfigConstants.BaseModel
{
    @SerializedName("MaxFailedAttempts")
    public Integer MaxFailedAttempts;

    /**
     * The JSON key is "MaxInactivity", while the field name states the unit as minutes.
     */
    @SerializedName("MaxInactivity")
    public Integer MaxInactivityInMinutes;

    @SerializedName("MaxPinAgeInDays")
    public Integer MaxPinAgeInDays;

    @SerializedName("MinComplexChars")
    public Integer MinComplexChars;

    @SerializedName("MinDigits")
    public Integer MinDigits;

    @SerializedName("MinLength")
    public Integer MinLength;

    @SerializedName("MinLetters")
    public Integer MinLetters;

    @SerializedName("MinLowerCase")
    public Integer MinLowerCase;

    @SerializedName("MinNonLetters")
    public Integer MinNonLetters;

    @SerializedName("MinUpperCase")
    public Integer MinUpperCase;

    @SerializedName("PasswordQuality")
    public PasswordQuality Quality;

    @SerializedName("PinHistory")
    public Integer PinHistory;

    /**
     * With reset true, every Integer limit becomes 0 and Quality becomes Unspecified. With reset
     * false, only null fields are filled and set values are kept; for example, MinLength 6 stays 6
     * while a null MinDigits becomes 0. The method always returns true.
     */
    public static boolean SetDefaultValues(ProfilePolicyPasscode pp, boolean reset)
    {
        if (pp == null)
            pp = new ProfilePolicyPasscode();
        pp.MaxFailedAttempts = (reset || pp.MaxFailedAttempts == null) ? 0 : pp.MaxFailedAttempts;
        pp.MaxInactivityInMinutes = (reset || pp.MaxInactivityInMinutes == null) ? 0 : pp.MaxInactivityInMinutes;
        pp.MaxPinAgeInDays = (reset || pp.MaxPinAgeInDays == null) ? 0 : pp.MaxPinAgeInDays;
        pp.MinComplexChars = (reset || pp.MinComplexChars == null) ? 0 : pp.MinComplexChars;
        pp.MinDigits = (reset || pp.MinDigits == null) ? 0 : pp.MinDigits;
        pp.MinLength = (reset || pp.MinLength == null) ? 0 : pp.MinLength;
        pp.MinLetters = (reset || pp.MinLetters == null) ? 0 : pp.MinLetters;
        pp.MinLowerCase = (reset || pp.MinLowerCase == null) ? 0 : pp.MinLowerCase;
        pp.MinNonLetters = (reset || pp.MinNonLetters == null) ? 0 : pp.MinNonLetters;
        pp.MinUpperCase = (reset || pp.MinUpperCase == null) ? 0 : pp.MinUpperCase;
        // Quality is the only field whose default is an enum constant rather than 0.
        pp.Quality = (reset || pp.Quality == null) ? PasswordQuality.Unspecified : pp.Quality;
        pp.PinHistory = (reset || pp.PinHistory == null) ? 0 : pp.PinHistory;

        return true;
    }
}
