package com.pelvatix.mdm;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.UriMatcher;
import android.database.Cursor;
import android.net.Uri;

public class LauncherContentProvider extends ContentProvider {

  /**
   * Maps the ApplicationsAssigned path to code 1 and IconInfoList to code 2 under one authority.
   */
  private static final UriMatcher sUriMatcher;
  static {
    sUriMatcher = new UriMatcher(UriMatcher.NO_MATCH);
    sUriMatcher.addURI("com.pelvatix.mdm.provider", "/ApplicationsAssigned", 1);
    sUriMatcher.addURI("com.pelvatix.mdm.provider", "/IconInfoList", 2);
  }

  @Override
  public boolean onCreate() {
    return false;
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
   * Every URI, matched or not, yields a null cursor, so callers must handle null.
   */
  @Override
  public Cursor query(Uri uri, String[] projection, String selection,
                      String[] selectionArgs, String sortOrder) {
    return null;
  }

  @Override
  public int update(Uri uri, ContentValues values, String selection,
                    String[] selectionArgs) {
    return 0;
  }
}
