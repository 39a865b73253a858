package com.fenvaza.util;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.Map;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

/**
 * A LinkedBlockingQueue that remembers when each item was queued, so the wait of the oldest one
 * can be watched.
 */
public class MyLinkedBlockingQueue<E> extends LinkedBlockingQueue<E> {
	private static final long serialVersionUID = 1L;

	private final Map<Object, Long> queuedAt = Collections.synchronizedMap(new IdentityHashMap<Object, Long>());

	@Override
	public boolean offer(E e) {
		long now = System.currentTimeMillis();
		boolean added = queuedAt.putIfAbsent(e, now) == null;
		boolean queued = false;
		try {
			queued = super.offer(e);
		} finally {
			if (!queued && added) {
				queuedAt.remove(e);
			}
		}
		return queued;
	}

	@Override
	public boolean offer(E e, long timeout, TimeUnit unit) throws InterruptedException {
		long now = System.currentTimeMillis();
		boolean added = queuedAt.putIfAbsent(e, now) == null;
		boolean queued = false;
		try {
			queued = super.offer(e, timeout, unit);
		} finally {
			if (!queued && added) {
				queuedAt.remove(e);
			}
		}
		return queued;
	}

	@Override
	public void put(E e) throws InterruptedException {
		long now = System.currentTimeMillis();
		boolean added = queuedAt.putIfAbsent(e, now) == null;
		boolean queued = false;
		try {
			super.put(e);
			queued = true;
		} finally {
			if (!queued && added) {
				queuedAt.remove(e);
			}
		}
	}

	@Override
	public E poll() {
		return taken(super.poll());
	}

	@Override
	public E poll(long timeout, TimeUnit unit) throws InterruptedException {
		return taken(super.poll(timeout, unit));
	}

	@Override
	public E take() throws InterruptedException {
		return taken(super.take());
	}

	@Override
	public boolean remove(Object o) {
		boolean removed = super.remove(o);
		if (removed) {
			queuedAt.remove(o);
		}
		return removed;
	}

	@Override
	public int drainTo(Collection<? super E> c, int maxElements) {
		ArrayList<E> drained = new ArrayList<E>();
		int n = super.drainTo(drained, maxElements);
		for (E e : drained) {
			queuedAt.remove(e);
		}
		c.addAll(drained);
		return n;
	}

	@Override
	public int drainTo(Collection<? super E> c) {
		return drainTo(c, Integer.MAX_VALUE);
	}

	@Override
	public void clear() {
		super.clear();
		queuedAt.clear();
	}

	private E taken(E e) {
		if (e != null) {
			queuedAt.remove(e);
		}
		return e;
	}

	/**
	 * The time (ms since the epoch) the item at the head of the queue was queued; 0 when the queue
	 * is empty.
	 */
	public long getOldestQueuedItemAge() {
		E head = peek();
		if (head == null) {
			return 0;
		}
		Long t = queuedAt.get(head);
		return t == null ? 0 : t;
	}

	public String toString2() {
		long oldest = getOldestQueuedItemAge();
		return "queued=" + size() + ", remaining capacity=" + remainingCapacity()
				+ (oldest > 0 ? ", oldest waiting " + (System.currentTimeMillis() - oldest) + "ms" : "");
	}
}
