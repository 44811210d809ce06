/*
 * Defines the schema of mdm.db at version 1 and keeps the most recently constructed helper in a
 * static field, so callers without a Context can reach the writable database. onCreate builds all
 * ten tables only when the file does not yet exist.
 */
package com.pelvatix.mdm;

import android.content.Context;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * The app's one SQLite database: the tables the launcher reads through PolicyDataProvider and the
 * tables of the client's store (ClientDatabase).
 */
public class DatabaseHelper extends SQLiteOpenHelper {
    private static final String databaseName = "mdm.db";
    /**
     * Raising this makes SQLiteOpenHelper call onUpgrade on existing databases instead of
     * onCreate, so schema changes need code there.
     */
    private static final int databaseVersion = 1;

    private static DatabaseHelper instance;

    public DatabaseHelper(Context context) {
        super(context, databaseName, null, databaseVersion);
        instance = this;
    }

    public static SQLiteDatabase getDatabase() {
        // A helper must have been constructed first; otherwise instance is null.
        return instance.getWritableDatabase();
    }

    public String escapeSqlString(String value) {
        // Wraps the value in single quotes and doubles any embedded ones: O'Neil becomes
        // 'O''Neil'.
        return DatabaseUtils.sqlEscapeString(value);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // The UNIQUE constraint makes a second insert of the same source, type and value fail.
        db.execSQL("CREATE TABLE BlackWhiteList (ID INTEGER PRIMARY KEY AUTOINCREMENT, BWSource INTEGER NOT NULL, BWType INTEGER, BWValue TEXT NOT NULL, UNIQUE (BWSource, BWType, BWValue))");
        db.execSQL("CREATE TABLE ApplicationsAssigned (PortalSysID INTEGER, PackageName TEXT PRIMARY KEY, PackageDisplayName TEXT, Version TEXT, FilePath TEXT, Mandatory INTEGER, ConfigurationJSON TEXT, Installed INTEGER NOT NULL DEFAULT 0, ModelJSON TEXT)");
        db.execSQL("CREATE TABLE IconInfoAssigned (AppName TEXT, PackageName TEXT PRIMARY KEY, IconPath TEXT, XPosition INTEGER, YPosition INTEGER)");
        db.execSQL("CREATE TABLE InstalledShortcuts (PortalSysID INTEGER PRIMARY KEY, Label TEXT, URL TEXT, IconBase64 TEXT)");
        db.execSQL("CREATE TABLE Config (Name TEXT PRIMARY KEY, Value TEXT)");
        db.execSQL("CREATE TABLE Models (ModelName TEXT NOT NULL, ItemKey TEXT NOT NULL, ModelJSON TEXT, PRIMARY KEY (ModelName, ItemKey))");
        // Executed and Processed start at 0; Succeeded and ErrorMessage stay null until written.
        db.execSQL("CREATE TABLE IssuedCommands (CommandGUID TEXT PRIMARY KEY, CommandID INTEGER, CommandParameter TEXT, Executed INTEGER NOT NULL DEFAULT 0, Succeeded INTEGER, ErrorMessage TEXT, Processed INTEGER NOT NULL DEFAULT 0)");
        db.execSQL("CREATE TABLE ConnectionRanking (ConnectionType INTEGER PRIMARY KEY, Rank INTEGER)");
        db.execSQL("CREATE TABLE IspRanking (ISPSysID INTEGER PRIMARY KEY, Rank INTEGER)");
        db.execSQL("CREATE TABLE Directories (SysID INTEGER PRIMARY KEY, ModelJSON TEXT)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // Version 1 is the only schema so far.
    }
}
