/*
 * Callers obtain a ProcessLock, call lock before the shared work and unlock after it, then close
 * it. Opening in "rw" mode creates the lock file if it is absent.
 */
package com.dalrira.news.sdk.report.util;

import android.content.Context;

import java.io.File;
import java.io.RandomAccessFile;
import java.nio.channels.FileLock;

/**
 * A lock shared by every process of the app: a file lock on files/news_stat_&lt;name&gt;.lock.
 */
public class ProcessLock {
    private RandomAccessFile file;
    private FileLock lock;

    public static ProcessLock obtain(Context context, String name) {
        ProcessLock processLock = new ProcessLock();
        try {
            // If the file cannot be opened, file stays null and lock does nothing, so the caller
            // runs without exclusion.
            processLock.file = new RandomAccessFile(new File(context.getFilesDir(), "news_stat_" + name + ".lock"), "rw");
        } catch (Exception e) {
            Logger.error("QHStatAgent", "", e);
        }
        return processLock;
    }

    public void lock() throws Exception {
        if (file != null) {
            // FileChannel.lock blocks until no other process holds the lock. It does not order
            // threads of one process, and a second lock in the same process throws
            // OverlappingFileLockException.
            lock = file.getChannel().lock();
        }
    }

    public void unlock() {
        try {
            if (lock != null) {
                lock.release();
                // Clearing the field makes a repeated unlock do nothing.
                lock = null;
            }
        } catch (Exception e) {
            Logger.error("QHStatAgent", "", e);
        }
    }

    public void close() {
        try {
            if (file != null) {
                // Closing the file also releases a lock that is still held.
                file.close();
            }
        } catch (Exception e) {
            Logger.error("QHStatAgent", "", e);
        }
    }
}
