package com.pelvatix.common.JSONWebServices.Utilities;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

public class Parser {
	/**
	 * Returns Object, so callers cast to T; a null or empty jsonString yields null.
	 */
	public static <T> Object deserializeJSON(String jsonString,  Class<T> obj )
	{
		Gson gson = new GsonBuilder().disableHtmlEscaping().create();
		return gson.fromJson(jsonString, obj);
	}

}
