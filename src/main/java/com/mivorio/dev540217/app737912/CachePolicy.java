/*
 * Three switches that gate the cache service and the screens' cache handling, each returning a
 * constant. Changing a return value turns the behaviour on or off for a build.
 */
package com.mivorio.dev540217.app737912;

/**
 * The app's cache settings. No caller has a Context, so these are plain static settings.
 */
public final class CachePolicy {
    /** Whether AudioCacheService may download into and delete from the cache. */
    public static boolean isAllowed() {
        return true;
    }

    /** Whether the screens keep cached entries; false makes them treat every entry as not cached. */
    public static boolean isCachingEnabled() {
        return true;
    }

    /**
     * Whether the screens' sync pass starts entries still QUEUED. Off: downloads start when the
     * user asks for them. An entry is QUEUED while its download waits in FileDownloader's queue,
     * so a pass would queue that download again on every run.
     */
    public static boolean isAutoDownloadEnabled() {
        return false;
    }
}
