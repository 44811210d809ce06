/*
 * Gson-mapped result of an enrollment policy check: an overall pass flag plus a list of typed
 * failure entries, each with a message.
 */
package com.pelvatix.common.JSONWebServices.Models;

import com.google.gson.annotations.SerializedName;
import com.pelvatix.common.JSONWebServices.Enums.EnrollmentPolicyFailure;

import java.util.List;

public class EnrollmentPolicyResult
{
    public class FailureItem
    {
        @SerializedName("FailureType")
        public EnrollmentPolicyFailure FailureType;

        @SerializedName("FailureMessage")
        public String FailureMessage;
    }

    /**
     * This is a primitive boolean, so a missing "Result" key reads as false rather than null.
     */
    @SerializedName("Result")
    public boolean Result;

    @SerializedName("FailureItems")
    public List<FailureItem> FailureItems;
}
