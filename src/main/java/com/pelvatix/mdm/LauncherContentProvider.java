/*
 * Serves two SQLite tables to other apps through a content provider, choosing the table from the
 * URI path. Insert, update and delete change nothing and return null or 0.
 */
package com.pelvatix.mdm;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.UriMatcher;
import android.database.Cursor;
import android.net.Uri;

public class LauncherContentProvider extends ContentProvider {

  /**
   * Path IconInfoList maps to code 2, which query reads from the IconInfoAssigned table, so the
   * URI path and the table name differ.
   */
  private static final UriMatcher sUriMatcher;
  static {
    sUriMatcher = new UriMatcher(UriMatcher.NO_MATCH);
    sUriMatcher.addURI("com.pelvatix.mdm.provider", "/ApplicationsAssigned", 1);
    sUriMatcher.addURI("com.pelvatix.mdm.provider", "/IconInfoList", 2);
  }

  @Override
  public boolean onCreate() {
    return true;
  }

  @Override
  public int delete(Uri uri, String selection, String[] selectionArgs) {
    return 0;
  }

  @Override
  public String getType(Uri uri) {
    return null;
  }

  @Override
  public Uri insert(Uri uri, ContentValues values) {
    return null;
  }

  /**
   * Code 1 reads the assigned apps and code 2 the icon layout (IconInfoAssigned); any other URI
   * yields a null cursor, so callers must handle null.
   */
  @Override
  public Cursor query(Uri uri, String[] projection, String selection,
                      String[] selectionArgs, String sortOrder) {
    String table;
    switch (sUriMatcher.match(uri)) {
      case 1:
        table = "ApplicationsAssigned";
        break;
      case 2:
        table = "IconInfoAssigned";
        break;
      default:
        return null;
    }
    // The runtime is initialized on every query before the database is fetched. Projection,
    // selection and sort order are passed through unchanged, with no grouping or having clause.
    MdmRuntime.initialize(getContext());
    return DatabaseHelper.getDatabase().query(table, projection, selection, selectionArgs, null, null, sortOrder);
  }

  @Override
  public int update(Uri uri, ContentValues values, String selection,
                    String[] selectionArgs) {
    return 0;
  }
}
