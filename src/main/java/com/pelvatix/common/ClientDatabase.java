/*
 * Keeps the client's state in the SQLite database returned by DatabaseHelper.getDatabase(): Config
 * name/value rows, Models rows holding Gson JSON keyed by class name and item key, issued
 * commands, rankings, software lists, bookmarks, and assigned apps with their icons. Writes use
 * insertWithOnConflict: REPLACE overwrites a clashing row and IGNORE keeps the first one. A
 * command moves through three states: saved unexecuted, executed once setCommandResult records a
 * result, and processed after markCommandsProcessed. Setting changes made with notify, and the
 * save events, alert observers of PolicyDataProvider.contentUri.
 */
package com.pelvatix.common;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.google.gson.Gson;
import com.pelvatix.common.JSONWebServices.Models.CompliancePolicy;
import com.pelvatix.common.JSONWebServices.Models.DevicePolicyWebClip;
import com.pelvatix.common.JSONWebServices.Models.ExchangeServer;
import com.pelvatix.common.JSONWebServices.Models.GroupsApplication;
import com.pelvatix.common.JSONWebServices.Models.VpnGateway;
import com.pelvatix.mdm.DatabaseHelper;
import com.pelvatix.mdm.PolicyDataProvider;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

/**
 * The client's store in the app's database: configuration values and flags, the policy models of
 * the last configuration, issued commands, software lists, rankings, bookmarks and applications.
 */
public class ClientDatabase {
    /** The source of the policy's software lists (BlackWhiteList.BWSource). */
    public static final int LIST_SOURCE_POLICY = 1;
    /** List kinds (BlackWhiteList.BWType): the server's allowed and blocked lists use its TypeIDs 1 and 2. */
    public static final int LIST_ALLOWED = 1;
    public static final int LIST_BLOCKED = 2;
    /** Apps the client enabled (Android for Work) and apps the client disabled. */
    public static final int LIST_ENABLED = 3;
    public static final int LIST_DISABLED = 4;

    /**
     * The Config name under which the device's UUID is stored.
     */
    private static final String deviceUuidName = "DeviceUUID";
    /**
     * One Gson instance serves model rows and app JSON. Gson instances can be shared across
     * threads.
     */
    private static final Gson gson = new Gson();

    /**
     * Used only to reach the ContentResolver for change notifications.
     */
    private final Context context;

    public ClientDatabase(Context context) {
        this.context = context;
    }

    /**
     * Each call fetches the database from DatabaseHelper; this class holds no connection of its
     * own.
     */
    private static SQLiteDatabase db() {
        return DatabaseHelper.getDatabase();
    }

    // ---- Configuration values and flags ----

    public String getDeviceUuid() {
        // The insert uses CONFLICT_IGNORE, so the first call stores a random UUID and later calls
        // leave the stored row in place. Reading the row back therefore returns the same UUID
        // every time, not the one just generated.
        ContentValues values = new ContentValues();
        values.put("Name", deviceUuidName);
        values.put("Value", UUID.randomUUID().toString());
        db().insertWithOnConflict("Config", null, values, SQLiteDatabase.CONFLICT_IGNORE);
        return readConfig(deviceUuidName);
    }

    /**
     * A flag never set is off, except the full user interface, which is on until turned off.
     */
    public boolean getFlag(ConfigConstants.Flag flag) {
        // Example: an unset FLG_EnableFullUserInterface reads true and any other unset flag reads
        // false. A stored "1" reads true; "0" or any other text reads false.
        String value = readConfig(flag.name());
        return value == null ? flag == ConfigConstants.Flag.FLG_EnableFullUserInterface : "1".equals(value);
    }

    public void setFlag(ConfigConstants.Flag flag, boolean value) {
        writeConfig(flag.name(), value ? "1" : "0");
    }

    /**
     * A missing time reads as "0" and a missing Knox container id as "-1" (no container), so both
     * parse as numbers; any other missing value reads as "".
     */
    public String getSetting(ConfigConstants.ConfigKey key) {
        // A stored value, even an empty one, is returned as is. Only a missing row falls through
        // to the defaults.
        String value = readConfig(key.name());
        if (value != null) {
            return value;
        }
        switch (key) {
            case SET_PostedLastUpdateMillis:
            case SET_ConfigurationLastUpdatedMillis:
                return "0";
            case SET_KnoxContainerID:
                return "-1";
            default:
                return "";
        }
    }

    /**
     * With notify, observers of the policy data (PolicyDataProvider) are told that it changed.
     */
    public void setSetting(ConfigConstants.ConfigKey key, String value, boolean notify) {
        // The value is written before observers are notified, so a listener that reloads sees the
        // new value.
        writeConfig(key.name(), value);
        if (notify) {
            notifyPolicyChanged();
        }
    }

    private String readConfig(String name) {
        // Try-with-resources closes the cursor. Only the first row is read, and null means no row,
        // which lets callers tell a value never set from an empty one.
        try (Cursor c = db().rawQuery("SELECT Value FROM Config WHERE Name = ?", new String[]{name})) {
            return c.moveToFirst() ? c.getString(0) : null;
        }
    }

    private void writeConfig(String name, String value) {
        ContentValues values = new ContentValues();
        values.put("Name", name);
        values.put("Value", value);
        // REPLACE overwrites an existing row with the same name, so each name holds one value.
        db().insertWithOnConflict("Config", null, values, SQLiteDatabase.CONFLICT_REPLACE);
    }

    private void notifyPolicyChanged() {
        // A null observer means every observer registered on the URI is notified.
        context.getContentResolver().notifyChange(PolicyDataProvider.contentUri, null);
    }

    /**
     * These save events carry no data; each only tells policy observers to reload.
     */
    public void onDevicePoliciesSaved() {
        notifyPolicyChanged();
    }

    public void onKnoxSettingsSaved() {
        notifyPolicyChanged();
    }

    public void onClientSettingSetsApplied() {
        notifyPolicyChanged();
    }

    public void onExchangeServersSaved() {
        notifyPolicyChanged();
    }

    // ---- Policy models, stored as JSON: one current model a class, or a list keyed by an id ----

    public <T> ModelStore<T> getModelStore(Class<T> type) {
        // Each call builds a new store that holds only the class.
        return new ModelStore<T>(type);
    }

    /**
     * An inner class so it can reach the outer readModel and writeModel. The single current model
     * is the row with an empty ItemKey; list items of the same class use other keys under the same
     * ModelName.
     */
    public class ModelStore<T> {
        private final Class<T> type;

        ModelStore(Class<T> type) {
            this.type = type;
        }

        /**
         * The stored model, or a new empty one when none is stored.
         */
        public T get() {
            // The empty key selects the single current model, never an item of the class's list.
            T model = readModel(type, "");
            if (model != null) {
                return model;
            }
            try {
                // The model class needs a no-argument constructor. Without one, the reflective
                // error surfaces wrapped in IllegalStateException.
                return type.getDeclaredConstructor().newInstance();
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException(e);
            }
        }

        /**
         * Stores any object whose JSON form reads back as the store's model.
         */
        public void save(Object model) {
            // Gson serializes the object's runtime class, and get() later parses that JSON as T.
            // Fields match by name and unmatched ones are dropped.
            writeModel(type, "", model);
        }

        /**
         * Removes the model and every item kept in the list of this class.
         */
        public void clear() {
            // Deletes by ModelName alone, so list items written by addCompliancePolicy,
            // addExchangeServer or addVpnGateway for this class go too.
            db().delete("Models", "ModelName = ?", new String[]{type.getName()});
        }
    }

    <T> T readModel(Class<T> type, String key) {
        // Rows are keyed by the class's fully qualified name, so moving or renaming a model class
        // leaves its stored rows unread.
        try (Cursor c = db().rawQuery("SELECT ModelJSON FROM Models WHERE ModelName = ? AND ItemKey = ?", new String[]{type.getName(), key})) {
            return c.moveToFirst() ? gson.fromJson(c.getString(0), type) : null;
        }
    }

    <T> List<T> readModels(Class<T> type) {
        List<T> models = new ArrayList<T>();
        // Rows come back in rowid order. SQLite's REPLACE deletes the clashing row and inserts a
        // new one, so a replaced item moves to the end. The empty-key current model, when stored,
        // is included in the list.
        try (Cursor c = db().rawQuery("SELECT ModelJSON FROM Models WHERE ModelName = ? ORDER BY rowid", new String[]{type.getName()})) {
            while (c.moveToNext()) {
                models.add(gson.fromJson(c.getString(0), type));
            }
        }
        return models;
    }

    private void writeModel(Class<?> type, String key, Object model) {
        ContentValues values = new ContentValues();
        values.put("ModelName", type.getName());
        values.put("ItemKey", key);
        values.put("ModelJSON", gson.toJson(model));
        // REPLACE makes a write with the same class and key overwrite the earlier one.
        db().insertWithOnConflict("Models", null, values, SQLiteDatabase.CONFLICT_REPLACE);
    }

    public void addCompliancePolicy(CompliancePolicy policy) {
        // Keyed by ComplianceEventID, so a policy with the same event id replaces the stored one.
        writeModel(CompliancePolicy.class, String.valueOf(policy.ComplianceEventID), policy);
    }

    /**
     * A server already stored for the same host and account is replaced.
     */
    public void addExchangeServer(ExchangeServer server) {
        // The key is "host/account", so the same host with a different account is kept as a
        // separate item.
        writeModel(ExchangeServer.class, server.Host + "/" + server.UserAccountName, server);
    }

    public void addVpnGateway(VpnGateway gateway) {
        // Keyed by SysID, so a gateway with the same SysID replaces the stored one.
        writeModel(VpnGateway.class, String.valueOf(gateway.SysID), gateway);
    }

    // ---- Issued commands ----

    /**
     * A command already stored keeps its state when the server issues it again.
     */
    public void saveIssuedCommands(List<IssuedCommandRecord> commands) {
        // One transaction: either all commands are saved or, after an exception, none are.
        SQLiteDatabase db = db();
        db.beginTransaction();
        try {
            for (IssuedCommandRecord command : commands) {
                ContentValues values = new ContentValues();
                values.put("CommandGUID", command.commandGuid);
                // The enum is stored as its integer value and is turned back into the enum by
                // fromInteger when read.
                values.put("CommandID", command.commandId == null ? null : command.commandId.getValue());
                values.put("CommandParameter", command.commandParameter);
                // Executed and Processed are not set here, so a new row takes the table's defaults
                // for them.
                db.insertWithOnConflict("IssuedCommands", null, values, SQLiteDatabase.CONFLICT_IGNORE);
            }
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
    }

    /**
     * Executed commands have a result; processed ones were acknowledged by the server. (true, false)
     * gives the results still to report, (false, false) the commands still to run.
     */
    public Iterable<IssuedCommandRecord> getIssuedCommands(boolean executed, boolean processed) {
        List<IssuedCommandRecord> commands = new ArrayList<IssuedCommandRecord>();
        // Ordering by rowid returns commands in the order they were first saved, so they run in
        // issued order.
        try (Cursor c = db().rawQuery("SELECT CommandGUID, CommandID, CommandParameter, Succeeded, ErrorMessage FROM IssuedCommands WHERE Executed = ? AND Processed = ? ORDER BY rowid",
                new String[]{executed ? "1" : "0", processed ? "1" : "0"})) {
            while (c.moveToNext()) {
                IssuedCommandRecord command = new IssuedCommandRecord();
                command.commandGuid = c.getString(0);
                command.commandId = c.isNull(1) ? null : RemoteCommand.CommandType.fromInteger(c.getInt(1));
                command.commandParameter = c.getString(2);
                // Succeeded stays null until a result is recorded, which gives three states:
                // unknown, true and false.
                command.succeeded = c.isNull(3) ? null : Boolean.valueOf(c.getInt(3) != 0);
                command.errorMessage = c.getString(4);
                commands.add(command);
            }
        }
        return commands;
    }

    /**
     * Setting Executed moves the command from the (false, false) query to the (true, false) one.
     * An unknown guid updates no row.
     */
    public void setCommandResult(String guid, boolean succeeded, String errorMessage) {
        ContentValues values = new ContentValues();
        values.put("Executed", 1);
        values.put("Succeeded", succeeded ? 1 : 0);
        values.put("ErrorMessage", errorMessage);
        db().update("IssuedCommands", values, "CommandGUID = ?", new String[]{guid});
    }

    /**
     * Each guid is updated on its own, with no transaction. A processed command drops out of the
     * results still to report.
     */
    public void markCommandsProcessed(List<String> guids) {
        ContentValues values = new ContentValues();
        values.put("Processed", 1);
        for (String guid : guids) {
            db().update("IssuedCommands", values, "CommandGUID = ?", new String[]{guid});
        }
    }

    // ---- Rankings ----

    public void setConnectionRanking(List<ConnectionRanking> rankings) {
        // Delete-then-insert inside one transaction replaces the whole ranking. An exception
        // partway through rolls back and leaves the old ranking in place.
        SQLiteDatabase db = db();
        db.beginTransaction();
        try {
            db.delete("ConnectionRanking", null, null);
            for (ConnectionRanking ranking : rankings) {
                ContentValues values = new ContentValues();
                values.put("ConnectionType", ranking.connectionType);
                values.put("Rank", ranking.rank);
                db.insertWithOnConflict("ConnectionRanking", null, values, SQLiteDatabase.CONFLICT_REPLACE);
            }
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
    }

    public void setIspRanking(long ispSysId, int rank) {
        ContentValues values = new ContentValues();
        values.put("ISPSysID", ispSysId);
        values.put("Rank", rank);
        // REPLACE keeps one rank per ISP; a new rank for the same ISP overwrites the old one.
        db().insertWithOnConflict("IspRanking", null, values, SQLiteDatabase.CONFLICT_REPLACE);
    }

    // ---- Software lists (BlackWhiteList) ----

    public void clearSoftwareList(int source, int type) {
        // Only the entries of this source and type are deleted; other lists are untouched.
        db().delete("BlackWhiteList", "BWSource = ? AND BWType = ?", new String[]{String.valueOf(source), String.valueOf(type)});
    }

    public void addSoftwareListEntry(String pkg, int source, Integer type) {
        ContentValues values = new ContentValues();
        values.put("BWSource", source);
        values.put("BWType", type);
        values.put("BWValue", pkg);
        // IGNORE skips an entry that clashes with one already stored, so adding the same package
        // twice keeps one row.
        db().insertWithOnConflict("BlackWhiteList", null, values, SQLiteDatabase.CONFLICT_IGNORE);
    }

    List<String> getSoftwareList(int source, int type) {
        List<String> entries = new ArrayList<String>();
        // Ordering by ID returns the entries in the order they were added.
        try (Cursor c = db().rawQuery("SELECT BWValue FROM BlackWhiteList WHERE BWSource = ? AND BWType = ? ORDER BY ID",
                new String[]{String.valueOf(source), String.valueOf(type)})) {
            while (c.moveToNext()) {
                entries.add(c.getString(0));
            }
        }
        return entries;
    }

    void removeSoftwareListEntry(String pkg, int source, int type) {
        // Removes one package from one list; the same package stays in other lists.
        db().delete("BlackWhiteList", "BWSource = ? AND BWType = ? AND BWValue = ?", new String[]{String.valueOf(source), String.valueOf(type), pkg});
    }

    // ---- URL bookmarks (InstalledShortcuts) ----

    public void clearUrlBookmarks() {
        // Deletes every bookmark, so bookmarks not saved again afterwards are gone.
        db().delete("InstalledShortcuts", null, null);
    }

    public void saveUrlBookmark(DevicePolicyWebClip clip) {
        ContentValues values = new ContentValues();
        values.put("PortalSysID", clip.SysID);
        values.put("Label", clip.Label);
        values.put("URL", clip.URL);
        values.put("IconBase64", clip.Icon);
        // REPLACE overwrites a bookmark that clashes with one already stored instead of failing.
        db().insertWithOnConflict("InstalledShortcuts", null, values, SQLiteDatabase.CONFLICT_REPLACE);
    }

    // ---- Applications (ApplicationsAssigned) ----

    /**
     * Adds or updates the app by package name; an app once marked installed stays marked.
     */
    public void saveApplication(GroupsApplication app) {
        ContentValues values = new ContentValues();
        values.put("PortalSysID", app.SysID);
        values.put("PackageName", app.Identifier);
        values.put("PackageDisplayName", app.AppName);
        values.put("Version", app.Version);
        values.put("FilePath", app.FilePath);
        // A null Mandatory counts as not mandatory.
        values.put("Mandatory", Boolean.TRUE.equals(app.Mandatory) ? 1 : 0);
        values.put("ConfigurationJSON", app.ConfigurationJSON);
        values.put("ModelJSON", gson.toJson(app));
        // Installed is set only when true. An update therefore never resets it to 0, and a new row
        // takes the column's default.
        if (Boolean.TRUE.equals(app.IsInstalled)) {
            values.put("Installed", 1);
        }
        // update returns the number of rows changed. Zero means no row has this exact package
        // name, so the app is inserted.
        if (db().update("ApplicationsAssigned", values, "PackageName = ?", new String[]{app.Identifier}) == 0) {
            db().insert("ApplicationsAssigned", null, values);
        }
    }

    public List<GroupsApplication> getApplications() {
        List<GroupsApplication> apps = new ArrayList<GroupsApplication>();
        try (Cursor c = db().rawQuery("SELECT ModelJSON, Installed FROM ApplicationsAssigned ORDER BY rowid", null)) {
            while (c.moveToNext()) {
                GroupsApplication app = gson.fromJson(c.getString(0), GroupsApplication.class);
                // The Installed column overrides IsInstalled from the JSON, because
                // markApplicationInstalled changes only the column.
                app.IsInstalled = c.getInt(1) != 0;
                apps.add(app);
            }
        }
        return apps;
    }

    /**
     * The assigned app with this package name; null when the package is not a managed app.
     */
    public GroupsApplication getApplication(String packageName) {
        for (GroupsApplication app : getApplications()) {
            // Matching here ignores case, unlike the SQL equality that updates and deletes use.
            // Every call reads and parses all assigned apps.
            if (app.Identifier.equalsIgnoreCase(packageName)) {
                return app;
            }
        }
        return null;
    }

    public void removeApplication(String packageName) {
        db().delete("ApplicationsAssigned", "PackageName = ?", new String[]{packageName});
        // The icon row goes too, so no launcher entry remains for a removed app.
        db().delete("IconInfoAssigned", "PackageName = ?", new String[]{packageName});
    }

    /**
     * The managed app's icon for the launchers (IconInfoAssigned): its name, package and the
     * stored icon file. Nothing sends icon positions.
     */
    public void saveIcon(GroupsApplication app, String iconPath) {
        ContentValues values = new ContentValues();
        values.put("AppName", app.AppName);
        values.put("PackageName", app.Identifier);
        values.put("IconPath", iconPath);
        // REPLACE overwrites the icon row that clashes with this one instead of adding a second.
        db().insertWithOnConflict("IconInfoAssigned", null, values, SQLiteDatabase.CONFLICT_REPLACE);
    }

    public void markApplicationInstalled(Integer sysId) {
        ContentValues values = new ContentValues();
        values.put("Installed", 1);
        // Matched by PortalSysID, not by package name. An id that no row carries changes nothing.
        db().update("ApplicationsAssigned", values, "PortalSysID = ?", new String[]{String.valueOf(sysId)});
    }

    /**
     * Replaces the assigned apps with the given ones (none when null).
     */
    public void setApplications(List<GroupsApplication> applications) {
        SQLiteDatabase db = db();
        // Saves and prunes in one transaction on this handle. If an exception skips
        // setTransactionSuccessful, endTransaction rolls everything back.
        db.beginTransaction();
        try {
            List<String> assigned = new ArrayList<String>();
            if (applications != null) {
                for (GroupsApplication app : applications) {
                    saveApplication(app);
                    assigned.add(app.Identifier);
                }
            }
            // Runs after the saves. Example: stored A, B and C with B and D given; B and D are
            // saved, then A and C are removed with their icons. The comparison with the given
            // names is exact, case included.
            for (GroupsApplication app : getApplications()) {
                if (!assigned.contains(app.Identifier)) {
                    removeApplication(app.Identifier);
                }
            }
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
    }
}
