/*
 * Gson factory wrapping each type's default adapter: reading passes through unchanged, while
 * writing builds the default JSON tree and, for IEncryptedRequestItem values, adds that method's
 * string as an EncryptedRequestItem property before emitting it.
 */
package com.pelvatix.common.JSONWebServices.Utilities;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.TypeAdapter;
import com.google.gson.TypeAdapterFactory;
import com.google.gson.reflect.TypeToken;
import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonWriter;

import java.io.IOException;

public final class EncryptedRequestItemTypeAdapter implements TypeAdapterFactory {

	@Override
	public <T> TypeAdapter<T> create(final Gson gson, final TypeToken<T> type) {
		// Requesting the delegate past this factory stops the wrapper from finding itself again
		// and recursing.
		final TypeAdapter<T> adapter = gson.getDelegateAdapter(this, type);

		return new TypeAdapter<T>() {

			@Override
			public T read(JsonReader reader) throws IOException {
				return adapter.read(reader);
			}

			@Override
			public void write(JsonWriter writer, T value) throws IOException {
				JsonElement tree = adapter.toJsonTree(value);
				// Implementing values must serialize to a JSON object because of the JsonObject
				// cast; an existing property of that name is replaced.
				if (value instanceof IEncryptedRequestItem) {
					String encryptedRequestItem = ((IEncryptedRequestItem) value).EncryptedRequestItem();
					((JsonObject) tree).addProperty("EncryptedRequestItem", encryptedRequestItem);
				}
				gson.getAdapter(JsonElement.class).write(writer, tree);
			}
		};
	}
}
