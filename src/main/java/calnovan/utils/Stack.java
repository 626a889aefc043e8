package calnovan.utils;

import java.util.ArrayList;

/**
 * A pool of objects shared by threads: the last one added is taken first.
 */
public class Stack {
	/**
	 * Every access goes through this object's lock.
	 */
	private final ArrayList<Object> items;

	public Stack(int capacity) {
		items = new ArrayList<Object>(capacity);
	}

	public synchronized void add(Object item) {
		items.add(item);
	}

	/**
	 * @return the top item, or null at once when there is none
	 */
	public synchronized Object removeNoWait() {
		// Removes from the end, so the other items are not shifted.
		return items.isEmpty() ? null : items.remove(items.size() - 1);
	}

	public synchronized int size() {
		return items.size();
	}

	public synchronized void clear() {
		items.clear();
	}
}
