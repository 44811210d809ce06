package com.pelvatix.mdm;

import com.pelvatix.common.SessionRecord;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The installs this app has started, by the app's SysID, until the app shows as installed.
 */
public class InstallTracker {
    private final Map<Integer, SessionRecord> records = new ConcurrentHashMap<Integer, SessionRecord>();

    /**
     * An app with no install started gets an empty record (timestamp -1).
     */
    public SessionRecord getRecord(int sysId) {
        SessionRecord record = records.get(sysId);
        return record != null ? record : new SessionRecord();
    }

    public void addRecord(int sysId) {
        records.put(sysId, new SessionRecord(0, System.currentTimeMillis(), true));
    }

    public void removeRecord(int sysId) {
        records.remove(sysId);
    }
}
