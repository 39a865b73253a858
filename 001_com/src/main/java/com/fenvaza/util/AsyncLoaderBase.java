/*
 * Base for loaders that cache values under a string key derived from the request key, each value
 * expiring after a time-to-live. A caller can load synchronously in its own thread, or register a
 * callback instead. The first callback request for a key reserves that key and queues one
 * background job. The job loads the value, stores it, and calls every callback waiting on that
 * key. Every loader joins a static set so clearAll can empty all caches.
 */
package com.fenvaza.util;

import java.util.HashSet;
import java.util.Hashtable;
import java.util.Set;
import java.util.concurrent.ThreadPoolExecutor;

import org.apache.log4j.Logger;

public abstract class AsyncLoaderBase<K, T> {
	private static final Logger logger = Logger.getLogger(AsyncLoaderBase.class);
	/**
	 * A no-op callback. asyncLoad registers it so a background load starts while the caller takes
	 * whatever is cached now.
	 */
	protected final CallBack2<T> emptyCallBack = new CallBack2<T>() {
		@Override
		public void onCallBack(T src) throws Exception {
		}
	};
	
	/**
	 * A per-thread listener, called with the loader and the cache key just before a loaded value
	 * is stored. It is looked up on the thread running the load, so for background loads the
	 * worker thread's listener applies.
	 */
	private static final ThreadLocal<CallBack_WithException<ObjectPair<AsyncLoaderBase, String>>> cacheEventListener = new ThreadLocal<CallBack_WithException<ObjectPair<AsyncLoaderBase, String>>>(); 
	public static CallBack_WithException<ObjectPair<AsyncLoaderBase, String>> setCacheEventListener(CallBack_WithException<ObjectPair<AsyncLoaderBase, String>> cb) {
		CallBack_WithException<ObjectPair<AsyncLoaderBase, String>> old = cacheEventListener.get();
		cacheEventListener.set(cb);
		return old;
	}
	
	private static final HashSet<AsyncLoaderBase> instances = new HashSet<>();
	
	private String displayName;

	/**
	 * Holds cache keys with a background load in progress. An entry is created by reserveSync and
	 * removed when the job ends.
	 */
	private Hashtable<String, Object> syncObjs = new Hashtable<String, Object>();
	/**
	 * Holds waiting callbacks per cache key. Because it is a set, the same callback registered
	 * twice for one key is called once.
	 */
	private Hashtable<String, Set<CallBack2<T>>> asyncCallBacks = new Hashtable<String, Set<CallBack2<T>>>();
	private SimpleCache<T> loaded;

	private ThreadPoolExecutor executor;

	protected AsyncLoaderBase(String displayName) {
		// Default time-to-live: 24 × 3,600,000 ms = 24 hours when debugging is enabled, otherwise
		// 30 × 60,000 ms = 30 minutes.
		this(displayName, PCNGConfig.getInstance().isDebugEnabled() ? 24*3600000L: 30*60000L, null);
	}

	/**
	 * @param displayName
	 * @param ttlInMilliS
	 * @param asyncThreadPoolExecutor  if null, async loading runs through JobRunner
	 */
	protected AsyncLoaderBase(String displayName, long ttlInMilliS, ThreadPoolExecutor asyncThreadPoolExecutor) {
		loaded = new SimpleCache<T>(ttlInMilliS, true, true);
		loaded.setCloseCachedObject(false);
		this.displayName = displayName;
		executor = asyncThreadPoolExecutor;
		synchronized (instances) {
			instances.add(this);
		}
	}
	
	public static void clearAll() {
		synchronized (instances) {
			for (AsyncLoaderBase a:instances) {
				a.clear();
			}
		}
	}

	public void clear() {
		loaded.clear();
	}

	public void release(String key) throws Exception {
		loaded.remove(key);
	}

	public final T asyncLoad(K key) throws Exception {
		return load(key, emptyCallBack);
	}

	public final T load(K key, boolean sync) throws Exception {
		if (sync) {
			return load(key, null);
		} else {
			return asyncLoad(key);
		}
	}

	/**
	 * Loads something asynchronously. Call back when it is ready.
	 * 
	 * @param key        Something uniquely identify an object
	 * @param asyncCallBack 
	 *                   if null, then wait till the object is ready
	 *                   if not null, return the content if ready, else call back
	 *                   Either returns cached object or calls back to notify. 
	 *                   Note: callback places could be executed in different 
	 *                   threads so approriate synchronization and null pointer checking is needed
	 * @return
	 * @throws Exception
	 */
	public final T load(K key, CallBack2<T> asyncCallBack) throws Exception {
		String cacheKey = toCacheKey(key);
		
		// When a value is cached, nothing is loaded and no callback is called.
		T cached = loaded.get(cacheKey);

		if (cached == null) {
			if (asyncCallBack == null) {
				// The synchronous path takes no reservation, so it can run alongside a background
				// load of the same key.
				_load(cacheKey, key);
			} else {
				Set<CallBack2<T>> tt;
				
				synchronized(this) {
					tt = asyncCallBacks.get(cacheKey);
					if (tt == null) {
						tt = new HashSet<>();
						asyncCallBacks.put(cacheKey, tt);
					}
					synchronized(tt) {
						tt.add(asyncCallBack);
					}
				}
				
				// Only the first caller for a key gets a reservation. Later callers just add their
				// callback and get back the cached value or null.
				if (reserveSync(cacheKey) != null) {
					Runnable r = new Runnable() {
						@Override
						public void run() {
							try {
								// Callbacks run only after a successful load. After a failed load
								// they stay registered, and a later successful load of the same
								// key calls them.
								if (_load(cacheKey, key)) {
									// loaded object is fine, now call back
									
									Set<CallBack2<T>> tt;
									
									synchronized(AsyncLoaderBase.this) {
										tt = asyncCallBacks.remove(cacheKey);
									}
									
									if (tt != null) {
										for (CallBack2<T> cb : tt) {
											try {
												cb.onCallBack(loaded.get(cacheKey));
											} catch (Exception e) {
												e.printStackTrace();
											}
										}
									}
								}
							} catch (Exception e) {
								e.printStackTrace();
							} finally {
								try {
									// Releasing the reservation in finally lets a later request
									// start a new load, even after a failure.
									syncObjs.remove(cacheKey);
								} catch (Exception e) {
									e.printStackTrace();
								}
							}
						}
					};
					
					if (executor != null) executor.execute(r);
					else JobRunner.getInstance().initJob(r);
				}
			}
		}
		
		return loaded.get(cacheKey);
	}
	
	/**
	 * Synchronized on the loader, so among concurrent callers only one gets a non-null
	 * reservation.
	 */
	private synchronized Object reserveSync(String cacheKey) throws Exception {
		Object o = syncObjs.get(cacheKey);
		if (o != null) return null;
		
		o = new Object();
		syncObjs.put(cacheKey, o);
		return o;
	}

	protected abstract T load(K key) throws Exception;

	protected abstract String toCacheKey(K key) throws Exception;

	/**
	 * Renames the current thread while loading and restores the name afterwards. Returns true only
	 * when load produced a non-null value, which is then stored.
	 */
	private boolean _load(String cacheKey, K key) throws Exception {
		logger.warn("Start loading " + displayName + " for " + cacheKey);
		String oldThreadName = Thread.currentThread().getName();
		try {
			long start = System.currentTimeMillis();
			
			Thread.currentThread().setName("Loading " + displayName + " for " + cacheKey);
			T loadedValue = load(key);
			if (loadedValue != null) {
				String k = toCacheKey(key); // toCacheKey should be deterministic, no needs to use cacheKey
				CallBack_WithException<ObjectPair<AsyncLoaderBase, String>> cb = cacheEventListener.get();
				if (cb != null) cb.onCallBack(new ObjectPair(this, k));
				loaded.put(k, loadedValue);
				logger.warn("Loaded " + displayName + " for " + cacheKey + ", used " + TimeDisplayUtil.toLengthString4Debug(System.currentTimeMillis() - start));
				
				return true;
			} else {
				logger.warn("Loading " + displayName + " was unsuccessful for " + cacheKey);
			}
		} finally {
			Thread.currentThread().setName(oldThreadName);
		}
		return false;
	}
	
	public String getStats() {
		return "Stats for " + displayName + ": " + loaded.getStats();
	}
}
