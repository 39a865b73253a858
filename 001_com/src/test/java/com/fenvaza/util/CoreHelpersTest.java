package com.fenvaza.util;

import static org.junit.Assert.*;

import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.Test;

import com.fenvaza.util.closers.CloseHelper;
import com.fenvaza.util.closers.StoredCLoseableObject;

public class CoreHelpersTest {

	private static class Res implements Closeable {
		final String name;
		final List<String> log;
		final boolean fail;

		Res(String name, List<String> log, boolean fail) {
			this.name = name;
			this.log = log;
			this.fail = fail;
		}

		@Override
		public void close() throws IOException {
			log.add(name);
			if (fail) throw new IOException("cannot close " + name);
		}
	}

	@Test
	public void closeHelperClosesAllLastAddedFirstPastFailures() throws Exception {
		// a writer added after its stream is closed (and flushed) before the stream
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		CloseHelper closer = new CloseHelper();
		Writer w = closer.add2(new OutputStreamWriter(closer.add2(bytes), "UTF-8"));
		w.write("kept");
		List<String> log = new ArrayList<String>();
		closer.add(new Res("a", log, false));
		closer.add(new Res("b", log, true));
		closer.add(new Res("c", log, false));
		closer.add("not closeable");
		closer.close();
		assertEquals("kept", bytes.toString("UTF-8"));
		assertEquals(List.of("c", "b", "a"), log);
		// closed once only
		closer.close();
		assertEquals(3, log.size());

		// quiet on anything; a stored value is closed with its holder
		CloseHelper.close(null);
		CloseHelper.close(new Res("d", log, true));
		new StoredCLoseableObject<Res>(new Res("e", log, false)).close();
		assertEquals(List.of("c", "b", "a", "d", "e"), log);
	}

	@Test
	public void cachesExpireCloseWhatLeavesAndLoadOnMiss() throws Exception {
		List<String> log = new ArrayList<String>();
		SimpleCache<Res> cache = new SimpleCache<Res>(80);
		Res r1 = new Res("r1", log, false);
		cache.put("k", r1);
		ObjectHolder<Long> cachedAt = new ObjectHolder<Long>();
		assertSame(r1, cache.get("k", cachedAt));
		assertTrue(System.currentTimeMillis() - cachedAt.value < 80);
		cache.put("k", r1); // same object again: stays open
		assertTrue(log.isEmpty());
		cache.put("k", new Res("r2", log, false)); // replaced: closed
		cache.remove("k");
		assertEquals(List.of("r1", "r2"), log);
		cache.put("x", new Res("r3", log, false));
		Thread.sleep(150);
		assertNull(cache.get("x"));
		assertEquals(List.of("r1", "r2", "r3"), log);

		// renewed on access and not closed when told so
		SimpleCache<Res> renewing = new SimpleCache<Res>(200, true, true);
		renewing.setCloseCachedObject(false);
		renewing.put("k", new Res("r4", log, false));
		for (int i = 0; i < 4; i++) {
			Thread.sleep(80);
			assertNotNull(renewing.get("k"));
		}
		renewing.clear();
		assertNull(renewing.get("k"));
		assertEquals(3, log.size());
		assertTrue(renewing.getStats(), renewing.getStats().contains("hits=4, misses=1"));

		final AtomicInteger loads = new AtomicInteger();
		SimpleCache2<String> loading = new SimpleCache2<String>(60000);
		ObjectCallBack<String, String> loader = new ObjectCallBack<String, String>() {
			public String get(String key) {
				loads.incrementAndGet();
				return key.equals("none") ? null : key.toUpperCase();
			}
		};
		assertEquals("AB", loading.get("ab", loader));
		assertEquals("AB", loading.get("ab", loader));
		assertNull(loading.get("none", loader));
		assertNull(loading.get("none", loader));
		assertEquals(3, loads.get());
	}

	@Test
	public void poolReusesObjectsAndDropsOnesWhoseJobFailed() throws Exception {
		final List<String> log = new ArrayList<String>();
		final AtomicInteger made = new AtomicInteger();
		ObjectPool<Res> pool = new ObjectPool<Res>(new ObjectObtainer<Res>() {
			public Res obtain() {
				return new Res("p" + made.incrementAndGet(), log, false);
			}
		});
		ObjectCallBack<Res, String> name = new ObjectCallBack<Res, String>() {
			public String get(Res r) {
				return r.name;
			}
		};
		assertEquals("p1", pool.work(name));
		assertEquals("p1", pool.work(name));
		try {
			pool.work(new ObjectCallBack<Res, String>() {
				public String get(Res r) throws Exception {
					throw new IOException("broken");
				}
			});
			fail();
		} catch (IOException expected) {
		}
		assertEquals(List.of("p1"), log);
		assertEquals("p2", pool.work(name));
	}

	@Test
	public void lazyLoadRunsLoaderOnceAcrossThreadsAndQueueKnowsItsOldest() throws Exception {
		final AtomicInteger loads = new AtomicInteger();
		final Runnable r = (Runnable) LazyLoadHelper.make(Runnable.class, new LazyLoadHelper.Loader() {
			public Object loadReal() throws Exception {
				loads.incrementAndGet();
				Thread.sleep(50);
				return (Runnable) () -> {};
			}
		});
		final CountDownLatch done = new CountDownLatch(8);
		for (int i = 0; i < 8; i++) {
			new Thread(() -> {
				r.run();
				done.countDown();
			}).start();
		}
		done.await();
		assertEquals(1, loads.get());
		// a checked failure of the loader comes out unchecked
		Runnable failing = (Runnable) LazyLoadHelper.make(Runnable.class, () -> {
			throw new IOException("no data");
		});
		try {
			failing.run();
			fail();
		} catch (RuntimeException e) {
			assertTrue(e.getCause() instanceof IOException);
		}

		MyLinkedBlockingQueue<Runnable> q = new MyLinkedBlockingQueue<Runnable>();
		assertEquals(0, q.getOldestQueuedItemAge());
		Runnable first = () -> {}, second = () -> {};
		long before = System.currentTimeMillis();
		q.offer(first);
		Thread.sleep(20);
		q.offer(second);
		long oldest = q.getOldestQueuedItemAge();
		assertTrue(oldest >= before && oldest <= before + 15);
		q.poll();
		assertTrue(q.getOldestQueuedItemAge() > oldest);
		q.remove(second);
		assertEquals(0, q.getOldestQueuedItemAge());
	}
}
