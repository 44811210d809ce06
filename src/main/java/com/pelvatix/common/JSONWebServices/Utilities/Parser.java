package com.pelvatix.common.JSONWebServices.Utilities;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

public class Parser {
	/**
	 * Returns the parsed T; a null or empty jsonString yields null.
	 */
	public static <T> T deserializeJSON(String jsonString,  Class<T> type )
	{
		Gson gson = new GsonBuilder().disableHtmlEscaping().create();
		return gson.fromJson(jsonString, type);
	}

}
