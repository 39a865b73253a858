/*
 * Keeps listeners per key and fires them through JobRunner when a key is invoked. A register call
 * records the caller's job context, and firing later runs each listener under that context. invoke
 * works on a copy of each listener set, so listeners can be added or removed while a firing is in
 * progress. Listeners that are ListenerEx can ask to be removed after one firing, or to be handed
 * to JobRunner one by one. All other listeners are gathered into one combined job.
 */
package com.fenvaza.util;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Objects;

import org.apache.log4j.Logger;

public class ListenerRegistra<T> {
	private static final Logger logger = Logger.getLogger(ListenerRegistra.class);
	
	/**
	 * Each key maps to a set that is locked on its own for add, remove and copy; the map is
	 * created lazily on the first register.
	 */
	private Map<T,HashSet<ListenerAndContext>> listeners;

	/**
	 * Listeners registered with a null t are fired for any t.
	 */
	public void register(final T t, Listener lis) {
		DoubleCheckSynchronizer.getAnInstance().doDoubleCheck(this, new DoubleCheckSynchronizer.DoubleChecker() {
			@Override
			public boolean need2Perform() {
				return listeners == null;
			}
			
			@Override
			public void perform() throws Exception {
				listeners = new HashMap<T,HashSet<ListenerAndContext>>();
			}
		});

		DoubleCheckSynchronizer.getAnInstance().doDoubleCheck(listeners, new DoubleCheckSynchronizer.DoubleChecker() {
			@Override
			public boolean need2Perform() {
				return listeners.get(t) == null;
			}
			
			@Override
			public void perform() throws Exception {
				listeners.put(t, new HashSet<ListenerAndContext>());
			}
		});
		
		// Each call wraps the listener in a new entry, so the same listener registered twice on
		// one key is held, and fired, twice.
		Object jobContext = JobRunner.getInstance().obtainJobContext();
		HashSet<ListenerAndContext> hs = listeners.get(t);
		synchronized (hs) {
			hs.add(new ListenerAndContext(lis, jobContext));
		}
	}
	
	public void remove(T t, Listener lis) {
		if (listeners == null) {
			return;
		}
		HashSet<ListenerAndContext> hs = listeners.get(t);
		if (hs != null) {
			synchronized (hs) {
				// entries wrap the listener, so match on the wrapped listener
				Iterator<ListenerAndContext> it = hs.iterator();
				while (it.hasNext()) {
					if (Objects.equals(it.next().origListener, lis)) {
						it.remove();
					}
				}
			}
		}
	}
	
	/**
	 * Fires listeners for t, then the null-key listeners with t as invokedFor; when t is null the
	 * second pass is skipped so null-key listeners fire only once.
	 */
	protected void invoke(T t, Object src) {
		invoke(t, src, t);
		if (t != null) {
			invoke(null, src, t);
		}
	}
	
	protected void invoke(T t, 
					final Object src, final Object invokedFor) {
		if (listeners == null) {
			return;
		}
		
		HashSet<ListenerAndContext> hs = listeners.get(t);
		if (hs != null) {
			
			final HashMap<ListenerAndContext, Runnable> listeners2Invoke = new HashMap<ListenerAndContext, Runnable>();
			HashSet<ListenerAndContext> hsCopy;
			synchronized (hs) {
				// The copy is taken under the set's lock, so the loop below does not iterate the
				// live set.
				hsCopy = new HashSet<ListenerAndContext>(hs);
			}
			for (final ListenerAndContext lis: hsCopy) {
				// Exception thrown in job thread will not show the real stack issue. Need this to gather real stack
				final Exception origStackTrace = new Exception();
				Runnable job = new Runnable() {
					@Override
					public void run() {
						try {
							lis.origListener.fired(src, invokedFor);
						} catch (Exception e) {
							logger.warn(e);
							logger.warn("Orig stacktrace was: ", origStackTrace);
							// After logging, the failure is rethrown wrapped, so JobRunner sees
							// the listener failed.
							throw new RuntimeException(e);
						}
					}
				};
				if (lis.origListener instanceof Listener.ListenerEx) {
					Listener.ListenerEx le = (Listener.ListenerEx) lis.origListener;
					if (le.isOneTimeOnly()) {
						// A one-time listener is removed from the live set before it runs, so a
						// later invoke will not pick it up.
						synchronized (hs) {
							hs.remove(lis);
						}
					}
					if (le.isSynchronized()) {
						JobRunner.getInstance().execute(job, lis.jobContext);
					} else {
						listeners2Invoke.put(lis, job);
					}
				} else {
					listeners2Invoke.put(lis, job);
				}
			}
			
			if (listeners2Invoke.size() > 0) {
				// Non-synchronized listeners are handed to JobRunner as a single job, which passes
				// each one to execute with its own registration context.
				JobRunner.getInstance().initJob(new Runnable() {
					String toStringResult;
					@Override
					public void run() {
						for (ListenerAndContext lis: listeners2Invoke.keySet()) {
							JobRunner.getInstance().execute(listeners2Invoke.get(lis), lis.jobContext);
						}					
					}
					
					@Override
					public String toString() {
						// Built once and cached; it lists the call site recorded for each
						// listener.
						if (toStringResult == null) {
							StringBuffer sb = new StringBuffer("Agregated " + listeners2Invoke.size() + " listener jobs: ");
							for (ListenerAndContext lis: listeners2Invoke.keySet()) {
								sb.append("[").append(lis.getRegisterStack()).append("], ");
							}
							toStringResult = sb.toString();
						}
						return toStringResult;
					}
				});
			}
		}
	}
	
	private static class ListenerAndContext {
		Listener origListener;
		Object jobContext;
		private StackTraceElement registerStack;
		public ListenerAndContext(Listener lis, Object jobContext) {
			this.origListener = lis;
			this.jobContext = jobContext;
			// Index 3 skips getStackTrace, this constructor and register, which leaves the frame
			// that called register.
			registerStack = Thread.currentThread().getStackTrace()[3];

		}
		
		public StackTraceElement getRegisterStack() {
			return registerStack;
		}
	}
}
