/*
 * Holds a session's retry count, key, timestamp and active flag; neither constructor sets key,
 * which stays null.
 */
package com.pelvatix.common;

public class SessionRecord {
    public int retries = 0;
    public String key;
    public long timestamp = -1;
    public boolean active = false;

    public SessionRecord() {
    }

    public SessionRecord(int retries, long timestamp, boolean active) {
        this.retries = retries;
        this.timestamp = timestamp;
        this.active = active;
    }
}
