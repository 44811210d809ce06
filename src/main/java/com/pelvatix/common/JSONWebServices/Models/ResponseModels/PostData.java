/*
 * Upload reply listing the commands reported as processed, plus the base result fields.
 */
package com.pelvatix.common.JSONWebServices.Models.ResponseModels;

import com.pelvatix.common.JSONWebServices.Models.ProcessedCommand;

import java.util.List;

public class PostData extends BaseResponse
{
	//region Members
	public List<ProcessedCommand> ProcessedCommands;
	//endregion Members
}
