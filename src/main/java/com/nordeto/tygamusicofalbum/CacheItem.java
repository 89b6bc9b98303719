/*
 * Mutable cache record for one URL. A new one starts READY, at zero progress, not downloaded and
 * with an empty path; empty() gives such a record with an empty url.
 */
package com.nordeto.tygamusicofalbum;

public class CacheItem {

    public enum Status { READY, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR }

    public String url;
    public String path = "";
    public Status status = Status.READY;
    /** Download progress in percent. */
    public int progress;
    public boolean downloaded;

    public CacheItem(String url) {
        this.url = url;
    }

    public static CacheItem empty() {
        return new CacheItem("");
    }
}
