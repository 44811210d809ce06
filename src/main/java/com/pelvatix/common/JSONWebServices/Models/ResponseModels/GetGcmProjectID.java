package com.pelvatix.common.JSONWebServices.Models.ResponseModels;

/**
 * Adds no fields, so only ResultCode and ResultMessage are read.
 */
public class GetGcmProjectID extends BaseResponse
{
}
