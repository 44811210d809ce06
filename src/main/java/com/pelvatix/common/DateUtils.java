/*
 * Two stateless helpers: one formats the current time, and one replaces the stored bookmarks.
 */
package com.pelvatix.common;

import com.pelvatix.common.JSONWebServices.Models.DevicePolicyWebClip;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;

public class DateUtils {
    public static String formatNow(String pattern) {
        // Locale.US keeps digits and month names the same whatever the device language is.
        return new SimpleDateFormat(pattern, Locale.US).format(new Date());
    }

    /**
     * Replaces the stored URL bookmarks (web clips) with the configuration's list.
     */
    public static void saveUrlBookmarks(List<DevicePolicyWebClip> bookmarks) {
        // Clearing first means an empty list leaves no bookmarks stored.
        PolicyRegistry.database.clearUrlBookmarks();
        for (DevicePolicyWebClip bookmark : bookmarks) {
            PolicyRegistry.database.saveUrlBookmark(bookmark);
        }
    }
}
