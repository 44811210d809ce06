package com.pelvatix.common;

/**
 * Credentials the app asks the user for: which ones, and the title the dialog shows.
 */
public class CredentialRequest {
    public enum Type {
        RovaPortalCredentials
    }

    public final Type type;
    public final String title;

    public CredentialRequest(Type type, String title) {
        this.type = type;
        this.title = title;
    }
}
