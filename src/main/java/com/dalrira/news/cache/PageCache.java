package com.dalrira.news.cache;

import com.dalrira.news.utils.Logger;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Map.Entry;

/**
 * Per-category page cursor. Next-page requests count upward from 1 and previous-page requests
 * count downward from -1, so the two directions never hand out the same number.
 */
public class PageCache {

	private static PageCache sInstance;

	public static synchronized PageCache getInstance() {
		if (sInstance == null) {
			sInstance = new PageCache();
		}

		return sInstance;
	}
	
	public static synchronized void release() {
		if(sInstance != null) {
			sInstance.pageStates.clear();
			sInstance = null;
		}
	}

	private Map<String, PageEntry> pageStates = new HashMap<>();
	private String currentCategory;

	/**
	 * Returns the page last handed out for the category most recently passed to updatePageNum. It
	 * is 1 when no category has been set, and 0 for a category that has never been paged, because
	 * pageNum starts at 0.
	 */
	public int getLastPageNum() {
		PageEntry state = getOrCreateState(currentCategory);
		int pageNum = state != null ? state.pageNum : 1;
		Logger.logDebugWithTag("AppGlobal", "lastPageNum mLastCat=%s, pageNum=%d", currentCategory, pageNum);
		return pageNum;
	}

	// operation 2 asks for the next page, operation 1 for the previous one
	public void updatePageNum(String category, int operation) {
		Logger.logDebugWithTag("AppGlobal", "updatePageNum cat=%s, operation=%d", category, operation);
		currentCategory = category;
		PageEntry state = getOrCreateState(category);
		if (state != null) {
			if (operation == 2)
				state.pendingNext = true;
			if (operation == 1)
				state.pendingPrev = true;
		}
	}

	/**
	 * A pending flag moves the bound only once. The first call after updatePageNum advances it,
	 * and repeat calls return the same page. Example: maxPage 1 with a pending next gives 2, and
	 * calling again still gives 2.
	 */
	public int getPageNum(String category, int operation) {
		int pageNum;
		PageEntry state = getOrCreateState(category);
		if (state == null) {
			pageNum = 1;
		} else {
			if (operation == 2) {
				if (state.pendingNext) {
					state.maxPage++;
					state.pendingNext = false;
				}
				state.pageNum = state.maxPage;
			} else {
				if (state.pendingPrev) {
					state.minPage--;
					state.pendingPrev = false;
				}
				state.pageNum = state.minPage;
			}
			pageNum = state.pageNum;
		}

		Logger.logDebugWithTag("AppGlobal", "getPageNum cat=%s, operation=%d, pageNum=%d", category, operation, pageNum);
		return pageNum;
	}

	/**
	 * Category keys stay in the map; only their counters return to the start values.
	 */
	public void resetAll() {
		Iterator<Entry<String, PageEntry>> it = pageStates.entrySet().iterator();
		while (it.hasNext()) {
			it.next().getValue().reset();
		}
	}

	private PageEntry getOrCreateState(String category) {
		if (category == null)
			return null;

		PageEntry state = pageStates.get(category);
		if (state == null) {
			state = new PageEntry();
			pageStates.put(category, state);
		}
		return state;
	}

	private static class PageEntry {

		int pageNum;

		int maxPage = 1;
		int minPage = -1;

		boolean pendingNext;
		boolean pendingPrev;

		void reset() {
			pageNum = 0;
			maxPage = 1;
			minPage = -1;
			pendingNext = false;
			pendingPrev = false;
		}
	}
}
