package com.pelvatix.common;

public class ConfigConstants {
    /**
     * The server used when no server URL was given: a deployment setting (string resource
     * default_server_url), read when the runtime starts.
     */
    public static String DEFAULT_SERVER_URL = "";

    /**
     * Superclass of the policy models the server sends and the client stores.
     */
    public static class BaseModel {
    }

    /**
     * Keys of the client's configuration values in the database.
     */
    public enum ConfigKey {
        SET_PostedLastUpdateMillis,
        SET_ConfigurationLastUpdatedMillis,
        SET_KnoxContainerID
    }

    /**
     * Client flags kept in the database.
     */
    public enum Flag {
        FLG_UserDisabledLocationReporting,
        FLG_AlwaysShowTestBuildPrompt,
        FLG_EnableFullUserInterface
    }
}
