/*
 * Builds the app's shared objects and hands them out to the rest of the code. initialize stores
 * the application context, creates the logger, storage, settings, database, device and policy
 * objects in PolicyRegistry, then the install, command and app objects in this class's fields, and
 * registers the screen tracker. The getters return those fields or registry entries with no
 * checks, so they give null until initialize has run. initialize is synchronized and returns at
 * once when it has already run for the same application context.
 */
package com.pelvatix.mdm;

import android.app.Application;
import android.content.Context;
import android.os.ServiceManager;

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
    /**
     * The application context rather than an activity, so holding it statically does not keep a
     * screen alive.
     */
    public static Context appContext;
    /** The Knox container this runtime has initialized; -1 until ContainerManager.initializeContainer runs. */
    public static int knoxContainerId = -1;
    private static DatabaseHelper databaseHelper;
    private static InstallManager installManager;
    private static InstallLogStore installLogStore;
    private static CommandHandler commandHandler;
    private static AppManager appManager;
    private static InstallTracker installTracker;
    /** True while the main screen is in the foreground. */
    public static boolean isForeground = false;
    private static boolean initialized;

    /**
     * Creates the shared objects once for the running application.
     */
    public static synchronized void initialize(Context context) {
        // A call with a different application context runs the whole setup again and replaces
        // every shared object.
        if (initialized && appContext == context.getApplicationContext()) {
            return;
        }
        appContext = context.getApplicationContext();
        PolicyRegistry.logger = new Logger(appContext);
        // The logger is created and initialized before any other object is built.
        PolicyRegistry.logger.initialize();
        PolicyRegistry.storage = new TableStorage(appContext);
        try {
            PolicyRegistry.settings = new Settings();
        } catch (IllegalAccessException e) {
            // Wrapped so initialize declares no checked exception; the throw leaves initialized
            // false, so a later call runs the setup again.
            throw new IllegalStateException(e);
        }
        databaseHelper = new DatabaseHelper(appContext);
        PolicyRegistry.database = new ClientDatabase(appContext);
        PolicyRegistry.policyStore = new PolicyStore(PolicyRegistry.database);
        PolicyRegistry.deviceManager = new DeviceManager(appContext);
        PolicyRegistry.policyManager = new Compliance(appContext);
        PolicyRegistry.appSettings = new AppSettings(appContext);
        PolicyRegistry.keyguardHelper = new KeyguardHelper(appContext);
        // Services takes its context from here; its other getters go through this class.
        Services.context = appContext;
        ((Application) appContext).registerActivityLifecycleCallbacks(MdmApp.screenTracker);
        // Devices whose firmware has the vendor's policy service apply restrictions through it.
        PolicyRegistry.vendorPolicy = ServiceManager.getService("mdm_policy") != null ? new GalmerioRestrictionsPolicy() : null;
        installManager = new InstallManager(appContext);
        installLogStore = new InstallLogStore(appContext);
        commandHandler = new CommandHandler(appContext);
        appManager = new AppManager(appContext);
        installTracker = new InstallTracker();
        ConfigConstants.DEFAULT_SERVER_URL = appContext.getString(R.string.default_server_url);
        // Set last, so a failure in any earlier step leaves the runtime marked uninitialized.
        initialized = true;
    }

    public static boolean isInitialized() {
        return initialized;
    }

    /**
     * This getter and the other registry-backed ones return whatever PolicyRegistry holds now,
     * which initialize filled but other code may reassign.
     */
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
        return PolicyRegistry.policyStore;
    }

    public static DeviceManager getDevice() {
        return PolicyRegistry.deviceManager;
    }

    /**
     * The same object MdmApp.getPolicyManager returns.
     */
    public static Compliance getCompliance() {
        return PolicyRegistry.policyManager;
    }

    /**
     * The vendor device policy, or null on devices without the vendor's policy service.
     */
    public static MdmService getVendorPolicy() {
        return PolicyRegistry.vendorPolicy;
    }

    public static InstallManager getInstallManager() {
        return installManager;
    }

    public static InstallLogStore getInstallLogStore() {
        return installLogStore;
    }

    public static CommandHandler getCommandHandler() {
        return commandHandler;
    }

    public static AppManager getAppManager() {
        return appManager;
    }

    public static InstallTracker getInstallTracker() {
        return installTracker;
    }
}
