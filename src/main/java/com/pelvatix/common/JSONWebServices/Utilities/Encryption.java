/*
 * AES helpers for request and response strings; both hash the shared secret with SHA-256 to form
 * the key and pass an empty third argument.
 */
package com.pelvatix.common.JSONWebServices.Utilities;

import com.pelvatix.common.AesCrypto;

public class Encryption {

	public static String decodeResponse(String encryptedResponseString,  String secretKey)
	{
		String decryptedResponse = "";
		try
		{
			AesCrypto aesCrypto = new AesCrypto();
			decryptedResponse = aesCrypto.decrypt(encryptedResponseString, AesCrypto.sha256(secretKey), "");
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
		// Failures are swallowed after printing the stack trace, so callers receive an empty
		// string rather than an exception.
		return decryptedResponse;
	}

	public static String encodeRequest(String requestPayload,  String secretKey)
	{
		String encryptedString = "";
		try{
			AesCrypto aesCrypto = new AesCrypto();
			encryptedString = aesCrypto.encrypt (requestPayload, AesCrypto.sha256(secretKey), "");
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
		return encryptedString;
	}

}
