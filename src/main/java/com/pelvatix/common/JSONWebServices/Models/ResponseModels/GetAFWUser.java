/*
 * Response holding a single AFWUser under the name AndroidWorkUser, plus the base result fields.
 */
package com.pelvatix.common.JSONWebServices.Models.ResponseModels;

import com.pelvatix.common.JSONWebServices.Models.AFWUser;

public class GetAFWUser extends BaseResponse
{
	//region Members
	public AFWUser AndroidWorkUser;
	//endregion Members
}
