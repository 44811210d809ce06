package com.google.android.apps.work.dpcsupport;

import android.accounts.AccountManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.XmlResourceParser;
import android.support.annotation.WorkerThread;
import android.util.Log;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

class AuthenticatorTypeLoader {
  private static final String TAG = "dpcsupport";

  /** Read account type from authentication service xml resource. */
  private String readAccountType(XmlResourceParser parser) throws IOException,
      XmlPullParserException {
    // Returns the accountType of the first account-authenticator element. It returns null if no
    // such element exists or if that element lacks the attribute.
    while (parser.next() != XmlPullParser.END_DOCUMENT) {
      if (parser.getEventType() == XmlPullParser.START_TAG) {
        final String nodeName = parser.getName();
        if (nodeName.equals("account-authenticator")) {
          // android namespace
          final String androidNs = "http://schemas.android.com/apk/res/android";
          // grab the account-type attribute
          return parser.getAttributeValue(androidNs, "accountType");
        }
      }
    }
    return null;
  }

  /**
   * Finds all authenticator types returned by android,
   * and returns them all. */
  @WorkerThread
  public Iterable<String> getAuthenticatorTypes(Context context) {

    // Get the packagemanager for this application
    PackageManager pm = context.getPackageManager();

    // Query intent services based on the authenticator intent
    List<ResolveInfo> resolveInfos = pm.queryIntentServices(new Intent(
        android.accounts.AccountManager.ACTION_AUTHENTICATOR_INTENT),
        PackageManager.GET_META_DATA);

    // Make sure that the resolveInfo isn't null
    if (resolveInfos == null) {
      // A null result is treated like no authenticators: the caller gets an empty list, not null.
      Log.e(TAG, "Unable to query authenticator types");
      return Collections.emptyList();
    }

    // One entry per service whose metadata parses. A service with no metadata is skipped, and an
    // entry may be null when readAccountType finds no type.
    List<String> types = new ArrayList<String>();

    // Iterate through and parse all xml returned by queryIntentServices
    for (ResolveInfo resolveInfo : resolveInfos) {
      // Attempt to load the xml meta data
      XmlResourceParser parser = resolveInfo.serviceInfo.loadXmlMetaData(pm,
          AccountManager.AUTHENTICATOR_META_DATA_NAME);

      // Make sure that the parser isn't null
      if (parser != null) {
        try {
          // attempt to read the account type
          types.add(readAccountType(parser));
        } catch (IOException | XmlPullParserException e) {
          // A parse error in one service's metadata drops only that service; the loop continues
          // with the rest.
          Log.e(TAG, "Unable to parse authenticator type", e);
        } finally {
          parser.close();
        }
      }
    }

    // Never null, but it may be empty or contain null entries.
    return types;
  }
}
