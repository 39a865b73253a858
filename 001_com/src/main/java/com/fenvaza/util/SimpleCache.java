package com.fenvaza.util;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import com.fenvaza.util.closers.CloseHelper;

/**
 * Values by key for a time to live. An expired value is dropped when next asked for, and all
 * expired ones are swept out when a put comes after one TTL since the last sweep. A value leaving
 * the cache (expired, removed, replaced, cleared) is closed if it can be, unless
 * setCloseCachedObject(false).
 */
public class SimpleCache<T> {
	private final long ttlInMs;
	private final boolean renewOnAccess;
	private final boolean keepStats;
	private boolean closeCachedObject = true;
	private final HashMap<String, Entry<T>> entries = new HashMap<String, Entry<T>>();
	private long lastSweep = System.currentTimeMillis();
	private long hits, misses, expired;

	private static class Entry<T> {
		final T value;
		final long cachedAt;
		long touchedAt;

		Entry(T value, long now) {
			this.value = value;
			this.cachedAt = now;
			this.touchedAt = now;
		}
	}

	public SimpleCache(long ttlInMs) {
		this(ttlInMs, false, false);
	}

	/**
	 * @param renewOnAccess each hit starts the time to live again
	 * @param keepStats     count hits, misses and expiries for getStats()
	 */
	public SimpleCache(long ttlInMs, boolean renewOnAccess, boolean keepStats) {
		this.ttlInMs = ttlInMs;
		this.renewOnAccess = renewOnAccess;
		this.keepStats = keepStats;
	}

	public void setCloseCachedObject(boolean closeCachedObject) {
		this.closeCachedObject = closeCachedObject;
	}

	public T get(String key) {
		return get(key, null);
	}

	/**
	 * @param cachedAt if not null, receives the time the value was put (ms), when one is found
	 */
	public synchronized T get(String key, ObjectHolder<Long> cachedAt) {
		long now = System.currentTimeMillis();
		Entry<T> e = entries.get(key);
		if (e != null && isExpired(e, now)) {
			entries.remove(key);
			dispose(e.value);
			if (keepStats) expired++;
			e = null;
		}
		if (e == null) {
			if (keepStats) misses++;
			return null;
		}
		if (keepStats) hits++;
		if (renewOnAccess) e.touchedAt = now;
		if (cachedAt != null) cachedAt.value = e.cachedAt;
		return e.value;
	}

	public synchronized void put(String key, T value) {
		long now = System.currentTimeMillis();
		if (now - lastSweep > ttlInMs) {
			sweep(now);
		}
		Entry<T> old = entries.put(key, new Entry<T>(value, now));
		if (old != null && old.value != value) {
			dispose(old.value);
		}
	}

	public synchronized void remove(String key) {
		Entry<T> e = entries.remove(key);
		if (e != null) dispose(e.value);
	}

	public synchronized void clear() {
		for (Entry<T> e : entries.values()) {
			dispose(e.value);
		}
		entries.clear();
	}

	public synchronized String getStats() {
		String s = "size=" + entries.size() + ", ttl=" + ttlInMs + "ms";
		if (!keepStats) {
			return s;
		}
		long asked = hits + misses;
		return s + ", hits=" + hits + ", misses=" + misses + ", expired=" + expired
				+ ", hit rate=" + (asked == 0 ? 0 : hits * 100 / asked) + "%";
	}

	private boolean isExpired(Entry<T> e, long now) {
		return now - (renewOnAccess ? e.touchedAt : e.cachedAt) > ttlInMs;
	}

	private void sweep(long now) {
		lastSweep = now;
		for (Iterator<Map.Entry<String, Entry<T>>> it = entries.entrySet().iterator(); it.hasNext();) {
			Entry<T> e = it.next().getValue();
			if (isExpired(e, now)) {
				it.remove();
				dispose(e.value);
				if (keepStats) expired++;
			}
		}
	}

	private void dispose(T value) {
		if (closeCachedObject) {
			CloseHelper.close(value);
		}
	}
}
