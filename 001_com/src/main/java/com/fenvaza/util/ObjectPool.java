package com.fenvaza.util;

import java.util.ArrayDeque;

import com.fenvaza.util.closers.CloseHelper;

/**
 * Reuses objects that are costly to make. work() lends an idle object (or a new one from the
 * creator) to the job and takes it back after; an object whose job failed is closed and dropped.
 */
public class ObjectPool<T> {
	private final ObjectObtainer<T> creator;
	private final ArrayDeque<T> idle = new ArrayDeque<T>();

	public ObjectPool(ObjectObtainer<T> creator) {
		this.creator = creator;
	}

	public <R> R work(ObjectCallBack<T, R> job) throws Exception {
		T o;
		synchronized (idle) {
			o = idle.pollFirst();
		}
		if (o == null) {
			o = creator.obtain();
		}
		R r;
		try {
			r = job.get(o);
		} catch (Exception e) {
			CloseHelper.close(o);
			throw e;
		}
		synchronized (idle) {
			idle.addFirst(o);
		}
		return r;
	}
}
