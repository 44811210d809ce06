/*
 * Keeps the hotspot directory list as one JSON row per entry, stored with its SysID, in the
 * Directories table. setDirectories swaps the whole set, and getDirectories reads it back as fresh
 * DirectoryEntry objects through the shared Gson.
 */
package com.pelvatix.common;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.google.gson.Gson;
import com.pelvatix.mdm.DatabaseHelper;

import java.util.ArrayList;
import java.util.List;

/**
 * The hotspot directories of the last configuration, kept in the app's database.
 */
public class DirectoryManager {
    private static final Gson gson = new Gson();

    /**
     * Replaces the stored directories with the given ones.
     */
    public static void setDirectories(List<DirectoryEntry> directories) {
        SQLiteDatabase db = DatabaseHelper.getDatabase();
        db.beginTransaction();
        // The delete and every insert run in one transaction, so an exception midway ends it
        // without setTransactionSuccessful and the old set stays.
        try {
            db.delete("Directories", null, null);
            for (DirectoryEntry entry : directories) {
                ContentValues values = new ContentValues();
                values.put("SysID", entry.sysId);
                values.put("ModelJSON", gson.toJson(entry));
                // With CONFLICT_REPLACE, an insert that breaks a table constraint replaces the
                // existing row instead of failing.
                db.insertWithOnConflict("Directories", null, values, SQLiteDatabase.CONFLICT_REPLACE);
            }
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
    }

    public static List<DirectoryEntry> getDirectories() {
        List<DirectoryEntry> directories = new ArrayList<DirectoryEntry>();
        // Rowid order follows the insert order, so the list comes back in the order setDirectories
        // was given; an empty table gives an empty list.
        try (Cursor c = DatabaseHelper.getDatabase().rawQuery("SELECT ModelJSON FROM Directories ORDER BY rowid", null)) {
            while (c.moveToNext()) {
                directories.add(gson.fromJson(c.getString(0), DirectoryEntry.class));
            }
        }
        return directories;
    }
}
