/*
 * Plain Request payload with no fields of its own. Its JSON carries only ClientType, user and
 * device properties.
 */
package com.pelvatix.common.JSONWebServices.Models.RequestModels;

import com.pelvatix.common.JSONWebServices.Enums.RequestType;

public class Register extends Request
{


	//region Constructor
	public Register()
	{
		super(RequestType.Register);
	}

	//endregion Constructor

}
