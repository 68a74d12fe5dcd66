package com.dalrira.news.utils;

import java.util.Collection;
import java.util.List;

/**
 * Null-safe list helpers.
 */
public class Collections {

    public static int getSize(Collection<?> c) {
        return c == null ? 0 : c.size();
    }

    public static boolean isEmpty(Collection<?> c) {
        return c == null || c.isEmpty();
    }

    public static boolean isNotEmpty(Collection<?> c) {
        return !isEmpty(c);
    }

    /**
     * @return the item at index, or null when the list is null or the index is out of range
     */
    public static <T> T getAtIndex(List<T> list, int index) {
        return list == null || index < 0 || index >= list.size() ? null : list.get(index);
    }

    public static <T> T getLast(List<T> list) {
        return isEmpty(list) ? null : list.get(list.size() - 1);
    }

    /**
     * Removes up to count items from the front of the list.
     */
    public static void removeFirst(List<?> list, int count) {
        if (list != null && count > 0) {
            list.subList(0, Math.min(count, list.size())).clear();
        }
    }

    /**
     * Removes up to count items from the end of the list.
     */
    public static void removeLast(List<?> list, int count) {
        if (list != null && count > 0) {
            list.subList(Math.max(0, list.size() - count), list.size()).clear();
        }
    }
}
