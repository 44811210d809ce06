/*
 * Marks request objects whose serialized JSON gains an EncryptedRequestItem property.
 */
package com.pelvatix.common.JSONWebServices.Utilities;

public interface IEncryptedRequestItem {
	String EncryptedRequestItem();

}
