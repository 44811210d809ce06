package com.pelvatix.mdm;

import android.content.Context;

import com.pelvatix.common.AppSettings;
import com.pelvatix.common.ClientDatabase;
import com.pelvatix.common.Compliance;
import com.pelvatix.common.ConfigConstants;
import com.pelvatix.common.DeviceManager;
import com.pelvatix.common.KeyguardHelper;
import com.pelvatix.common.Logger;
import com.pelvatix.common.PolicyRegistry;
import com.pelvatix.common.PolicyStore;
import com.pelvatix.common.Settings;
import com.pelvatix.common.TableStorage;

/**
 * The app's runtime: initialize creates each shared object once, and the getters hand them out.
 */
public class MdmRuntime {
    public static Context appContext;
    private static DatabaseHelper databaseHelper;
    private static boolean initialized;

    /**
     * Creates the shared objects once for the running application.
     */
    public static synchronized void initialize(Context context) {
        if (initialized && appContext == context.getApplicationContext()) {
            return;
        }
        appContext = context.getApplicationContext();
        PolicyRegistry.logger = new Logger(appContext);
        PolicyRegistry.logger.initialize();
        PolicyRegistry.storage = new TableStorage(appContext);
        try {
            PolicyRegistry.settings = new Settings();
        } catch (IllegalAccessException e) {
            throw new IllegalStateException(e);
        }
        databaseHelper = new DatabaseHelper(appContext);
        PolicyRegistry.database = new ClientDatabase(appContext);
        PolicyRegistry.compliance = new PolicyStore(PolicyRegistry.database);
        PolicyRegistry.deviceManager = new DeviceManager(appContext);
        PolicyRegistry.policyManager = new Compliance(appContext);
        PolicyRegistry.appSettings = new AppSettings(appContext);
        PolicyRegistry.keyguardHelper = new KeyguardHelper(appContext);
        ConfigConstants.DEFAULT_SERVER_URL = appContext.getString(R.string.default_server_url);
        initialized = true;
    }

    public static boolean isInitialized() {
        return initialized;
    }

    public static Logger getLogger() {
        return PolicyRegistry.logger;
    }

    public static Settings getSettings() {
        return PolicyRegistry.settings;
    }

    public static ClientDatabase getDatabase() {
        return PolicyRegistry.database;
    }

    public static DatabaseHelper getDatabaseHelper() {
        return databaseHelper;
    }

    public static PolicyStore getPolicyStore() {
        return PolicyRegistry.compliance;
    }

    public static DeviceManager getDevice() {
        return PolicyRegistry.deviceManager;
    }

    public static Compliance getCompliance() {
        return PolicyRegistry.policyManager;
    }
}
