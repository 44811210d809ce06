/*
 * Exposes local MDM database tables read-only through a content provider under the
 * PolicyDataProvider authority. query initializes the runtime, maps the URI to one fixed SQL
 * statement (assigned applications, icon layout, one application's configuration JSON, installed
 * shortcuts, or a black/white list lookup) and returns the raw cursor tied to that URI for change
 * notifications. insert always throws, while update, delete and getType accept only the policy
 * path, and update and delete change no rows.
 */
package com.pelvatix.mdm;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.UriMatcher;
import android.database.Cursor;
import android.net.Uri;

import com.pelvatix.common.Logger;
import com.pelvatix.common.PolicyRegistry;

public class PolicyDataProvider extends ContentProvider {

    // Defines a content URI path
    public static final Uri contentUri  = Uri.parse("content://PolicyDataProvider/policy");

    /**
     * Codes that query switches on: 110 for the policy path, 1 to 4 for the others; any other URI
     * matches NO_MATCH (-1).
     */
    private static final UriMatcher uriMatcher;

    static {

        // Creates the new instance of {@link UriMatcher}
        uriMatcher = new UriMatcher(UriMatcher.NO_MATCH);

        uriMatcher.addURI("PolicyDataProvider", "policy", 110);
        uriMatcher.addURI("PolicyDataProvider", "apps", 1);
        uriMatcher.addURI("PolicyDataProvider", "icons", 2);
        uriMatcher.addURI("PolicyDataProvider", "configurationjson", 3);
        uriMatcher.addURI("PolicyDataProvider", "webclips", 4);

    }

    @Override
    public boolean onCreate() {
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection,
                        String[] selectionArgs, String sortOrder)
    {

        Cursor cursor = null;

        String sql;

        try {
            // Initialization runs on every query, before the logger and database are used.
            MdmRuntime.initialize(getContext());
            MdmRuntime.getLogger().log("PolicyDataProvider", Logger.LogLevel.Info, "Received content provider query " + uri);
            int uriType = uriMatcher.match(uri);

            MdmRuntime.getLogger().log("PolicyDataProvider", Logger.LogLevel.Info, "content provider uriType is " + uriType);

            String launcherPackage = "com.quintech.quintechlauncher";
            // Escaped so the package name can sit quoted inside appJsonSql.
            String quotedLauncherPackage = MdmRuntime.getDatabaseHelper().escapeSqlString(launcherPackage);

            // Default statement, used only by the policy path, built from PolicyRegistry values.
            sql = "SELECT ID FROM \tBlackWhiteList WHERE \tBWType = " + PolicyRegistry.blackWhiteListType + " AND BWValue = " + PolicyRegistry.blackWhiteListValue + " ";

            String appJsonSql = "SELECT ConfigurationJSON FROM \tApplicationsAssigned WHERE PackageName = " + quotedLauncherPackage + " ";

            switch (uriType) {
                case 1:
                    sql = "SELECT PortalSysID, PackageName, PackageDisplayName, Version, FilePath, Mandatory, ConfigurationJSON FROM \tApplicationsAssigned ORDER BY PackageDisplayName ";
                    MdmRuntime.getLogger().log("PolicyDataProvider", Logger.LogLevel.Info, "Content provider: running raw query " + sql);
                    cursor = DatabaseHelper.getDatabase().rawQuery(sql, null);
                    break;
                case 2:
                    sql = "SELECT AppName, PackageName, IconPath, XPosition, YPosition FROM \tIconInfoAssigned ORDER BY AppName ";
                    cursor = DatabaseHelper.getDatabase().rawQuery(sql, null);
                    break;
                case 3:
                    sql = appJsonSql;
                    cursor = DatabaseHelper.getDatabase().rawQuery(sql, null);
                    break;
                case 4:
                    sql = "SELECT PortalSysID, Label, URL, IconBase64 FROM \tInstalledShortcuts ";
                    cursor = DatabaseHelper.getDatabase().rawQuery(sql, null);
                    break;
                case 110:
                    // selectionArgs bind only if this statement has ? placeholders; the caller's
                    // projection, selection and sortOrder are ignored on every path.
                    cursor = DatabaseHelper.getDatabase().rawQuery(sql, selectionArgs);
                    break;

                default:
                    // Caught below, so an unknown URI returns a null cursor rather than an
                    // exception.
                    throw new IllegalArgumentException("Unknown URI");
            }

            // Lets observers of this URI reload when notifyChange is called on it, as delete does.
            cursor.setNotificationUri(getContext().getContentResolver(), uri);

        } catch (IllegalArgumentException argumentException) {
            MdmRuntime.getLogger().log("PolicyDataProvider", Logger.LogLevel.Error, "query", argumentException);
        }
        return cursor;
    }

    @Override
    public int update(Uri uri, ContentValues contentValues, String selection,
                      String[] selectionArgs) {
        if (uriMatcher.match(uri) != 110)
            throw new IllegalArgumentException("Unknown URI");

        // Writes nothing and reports 0 rows for the policy path.
        return 0;
    }

    @Override
    public String getType(Uri uri) {
        // Only the policy path has a MIME type; every other URI gets null.
        if (uriMatcher.match(uri) != 110) return null;

        else return "vnd.android.cursor.item/policy";
    }

    @Override
    public Uri insert(Uri uri, ContentValues contentValues) {
        throw new IllegalArgumentException("Invalid URI for insert");
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        if (uriMatcher.match(uri) != 110) {
            throw new IllegalArgumentException("Unknown or Invalid URI " + uri);
        } else {
            // Deletes nothing but notifies observers, so cursors from a policy query can reload.
            getContext().getContentResolver().notifyChange(uri, null);
        }

        return 0;
    }
}
