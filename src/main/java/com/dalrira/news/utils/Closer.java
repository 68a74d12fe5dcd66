/*
 * Closes a set of resources in reverse order of registration. Each close failure is printed and
 * swallowed, so the remaining resources still close.
 */
package com.dalrira.news.utils;

import java.io.Closeable;
import java.util.ArrayDeque;
import java.util.Deque;

/**
 * Collects Closeables and closes them all, last registered first, ignoring their errors.
 */
public class Closer {

    private final Deque<Closeable> stack = new ArrayDeque<>(4);

    public <T extends Closeable> T register(T closeable) {
        // Null is skipped, so callers may pass a resource that might be null without checking it
        // first.
        if (closeable != null) {
            stack.push(closeable);
        }
        return closeable;
    }

    public void close() {
        while (!stack.isEmpty()) {
            try {
                stack.pop().close();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }
}
