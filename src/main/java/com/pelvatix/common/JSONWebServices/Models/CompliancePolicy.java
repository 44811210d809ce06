package com.pelvatix.common.JSONWebServices.Models;

import com.pelvatix.common.ConfigConstants;

/**
 * Compliance Policy Model
 */
public class CompliancePolicy extends ConfigConstants.BaseModel {
	/** Compliance Action ID referencing an object in the database */
	public Integer ComplianceActionID;
	/** Compliance Event ID referencing an object in the database */
	public Integer ComplianceEventID;
	/** Compliance Event Name */
	public String ComplianceEventName;
	/** Failure Message associated with this compliance event */
	public String FailureMessage;
	/** System ID */
	public Integer SysID;
}
