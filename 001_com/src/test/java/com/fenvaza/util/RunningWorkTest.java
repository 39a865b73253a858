package com.fenvaza.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.net.Socket;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import com.fenvaza.util.closers.CloseHelper;
import com.fenvaza.util.restarters.RestartChecker;
import com.fenvaza.util.restarters.RestartManager;
import com.fenvaza.util.restarters.RestartMarkedException;

/** JobRunner and its pools, thread locals, async loading and the embedded server. */
public class RunningWorkTest
{
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();
	private PCNGConfig cfg;

	@Before
	public void config() throws Exception
	{
		cfg = ConfigFiles.init(tmp.getRoot(), "k=base");
	}

	@Test
	public void jobRunnerLimitsTimeAndCarriesThreadLocals() throws Exception
	{
		JobRunner jr = JobRunner.getInstance();
		long start = System.currentTimeMillis();
		try
		{
			jr.executeAndWatch4Time(() -> Thread.sleep(20000), 300);
			fail("the job must be interrupted");
		}
		catch (InterruptedException expected)
		{
		}
		assertTrue(System.currentTimeMillis() - start < 10000);
		assertFalse(Thread.currentThread().isInterrupted());
		assertEquals("ok", jr.executeAndWatch4Time(() -> "ok", 5000));

		// a job that ignores interrupts: the caller is let go on time, the job runs on
		final CountDownLatch release = new CountDownLatch(1);
		final CountDownLatch ended = new CountDownLatch(1);
		try
		{
			jr.executeAndWatch4Time_AbsoluteNoStuck(() -> {
				while (release.getCount() > 0)
					try
					{
						release.await();
					}
					catch (InterruptedException ignored)
					{
					}
				ended.countDown();
				return null;
			}, 300);
			fail("the caller must not wait for a stuck job");
		}
		catch (RuntimeException expected)
		{
			assertTrue(expected.getMessage(), expected.getMessage().contains("did not finish"));
		}
		release.countDown();
		assertTrue(ended.await(5, TimeUnit.SECONDS));

		// thread-local config goes along to the new thread and to the pool
		assertEquals("job", PCNGConfig.wrap4ThreadLocal("k", "job", () -> jr.executeAndWatch4Time_AbsoluteNoStuck(() -> cfg.getConfig("k"), 5000)));
		assertEquals("job", PCNGConfig.wrap4ThreadLocal("k", "job",
				() -> jr.executeAndWatch4Time_AbsoluteNoStuck(() -> cfg.getConfig("k"), 5000, false)));

		// a failing job's exception reaches the caller
		try
		{
			jr.executeAndWatch4Time_AbsoluteNoStuck(() -> {
				throw new IllegalStateException("boom");
			}, 5000);
			fail();
		}
		catch (IllegalStateException expected)
		{
		}

		// registered ThreadLocalAware providers hand their value to pooled jobs and get it back after
		final ThreadLocal<String> user = new ThreadLocal<String>();
		final List<String> events = Collections.synchronizedList(new ArrayList<String>());
		JobRunner.ThreadLocalAware<String> aware = new JobRunner.ThreadLocalAware<String>()
		{
			public String prepare4AsyncRun()
			{
				return user.get();
			}

			public String ready4AsyncRun(String v)
			{
				String old = user.get();
				user.set(v);
				return old == null ? "none" : old;
			}

			public void asyncRunFinished(String old)
			{
				events.add("finished:" + old);
				user.remove();
			}
		};
		user.set("alice");
		jr.register(aware);
		final CountDownLatch ran = new CountDownLatch(1);
		try
		{
			jr.initJobWithContextChoice(() -> {
				events.add("ran:" + user.get());
				ran.countDown();
			}, true, JobRunner.DEFAULT_POOL);
		}
		finally
		{
			jr.deRegister(aware);
			user.remove();
		}
		assertTrue(ran.await(5, TimeUnit.SECONDS));
		for (int i = 0; i < 50 && events.size() < 2; i++)
			Thread.sleep(20);
		assertEquals(List.of("ran:alice", "finished:none"), events);
	}

	@Test
	public void slowJobWithoutContextIsWarned() throws Exception
	{
		java.io.StringWriter log = new java.io.StringWriter();
		org.apache.log4j.WriterAppender app = new org.apache.log4j.WriterAppender(new org.apache.log4j.SimpleLayout(), log);
		org.apache.log4j.Logger.getLogger(PCNGUtil.class).addAppender(app);
		try
		{
			JobRunner.getInstance().configPool("warn-test-pool", 1, 1, 300);
			JobRunner.getInstance().initJob((Executable) () -> Thread.sleep(800), "warn-test-pool");
			for (int i = 0; i < 150 && !log.toString().contains("used too much time"); i++)
				Thread.sleep(20);
			assertTrue(log.toString(), log.toString().contains("used too much time"));
		}
		finally
		{
			org.apache.log4j.Logger.getLogger(PCNGUtil.class).removeAppender(app);
		}
	}

	@Test
	public void poolsGrowBeforeQueueingAndKeepRestartsBack() throws Exception
	{
		MyThreadPoolExecutor pool = JobRunner.getInstance().configPool("config-test-pool", 1, 3, 0).addCustomConfig("k", "pool").mark4MustFinishAllTasks();
		final CountDownLatch release = new CountDownLatch(1);
		final List<String> seen = Collections.synchronizedList(new ArrayList<String>());
		for (int i = 0; i < 3; i++)
			JobRunner.getInstance().initJob((Executable) () -> {
				seen.add(cfg.getConfig("k"));
				release.await();
			}, "config-test-pool");
		for (int i = 0; i < 100 && seen.size() < 3; i++)
			Thread.sleep(20);
		assertEquals(3, pool.getPoolSize());
		assertEquals(0, pool.getQueue().size());
		assertEquals(List.of("pool", "pool", "pool"), seen);
		assertTrue(RestartManager.getInstance().peekNoneRestartReason().contains("config-test-pool is still running 3 jobs"));
		release.countDown();
		for (int i = 0; i < 100 && pool.getActiveCount() > 0; i++)
			Thread.sleep(20);
		String reason = RestartManager.getInstance().peekNoneRestartReason();
		assertTrue(reason == null || !reason.contains("config-test-pool"));

		// a tracked job keeps restarts back; once marked, new jobs are refused
		RestartChecker.TrackLastRunRestartChecker tracker = new RestartChecker.TrackLastRunRestartChecker("uploads", 0, true);
		tracker.run(() -> assertTrue(tracker.getNonRestartableReason().startsWith("Still processing 1")));
		assertNull(tracker.getNonRestartableReason());
		tracker.prepare4Restart();
		try
		{
			tracker.run(() -> fail("must not run after the restart mark"));
			fail();
		}
		catch (RestartMarkedException expected)
		{
		}
	}

	@Test
	public void threadLocalsAreClosedAndLoadsShared() throws Exception
	{
		final List<String> closed = new ArrayList<String>();
		ThreadLocalBase.putLocalObject("a", () -> closed.add("a"));
		ThreadLocalBase.lateClose((java.io.Closeable) () -> closed.add("late"));
		ThreadLocalBase.closeThreadLocal();
		assertEquals(List.of("late"), closed);
		// committing (with no transaction open) closes every stored object and drops the store
		assertFalse(ThreadLocalBase.commitTransaction(true));
		assertEquals(List.of("late", "a"), closed);
		assertNull(ThreadLocalBase.getLocalObject("a"));
		assertEquals("x", JobRunner.getInstance().executeNonTransactionalJobAndWatch4TimeAndTransaction(() -> "x", 5000));

		final AtomicInteger loads = new AtomicInteger();
		final CountDownLatch slow = new CountDownLatch(1);
		AsyncLoaderBase<Integer, String> loader = new AsyncLoaderBase<Integer, String>("squares", 60000, null)
		{
			protected String load(Integer key) throws Exception
			{
				loads.incrementAndGet();
				slow.await(5, TimeUnit.SECONDS);
				return key < 0 ? null : "" + key * key;
			}

			protected String toCacheKey(Integer key)
			{
				return "sq-" + key;
			}
		};
		final CountDownLatch called = new CountDownLatch(2);
		final List<String> got = Collections.synchronizedList(new ArrayList<String>());
		CallBack2<String> cb = v -> {
			got.add(v);
			called.countDown();
		};
		assertNull(loader.load(7, cb));
		assertNull(loader.load(7, v -> cb.onCallBack(v)));
		slow.countDown();
		assertTrue(called.await(5, TimeUnit.SECONDS));
		assertEquals(List.of("49", "49"), got);
		assertEquals(1, loads.get());
		assertEquals("49", loader.load(7, true));
		assertNull(loader.load(-1, true));
		loader.release("sq-7");
		assertEquals("49", loader.load(7, true));
		assertEquals(3, loads.get());
	}

	@Test
	public void embeddedServerAnswersOnLocalhost() throws Exception
	{
		SimpleEmbeddedServer server = new SimpleEmbeddedServer(0)
		{
			protected void process(CloseHelper closer, Socket s) throws Exception
			{
				BufferedReader in = new BufferedReader(new InputStreamReader(s.getInputStream()));
				PrintWriter out = new PrintWriter(s.getOutputStream(), true);
				out.println("hello " + in.readLine());
			}
		};
		server.start();
		try (Socket s = new Socket("localhost", server.getServicePort()))
		{
			new PrintWriter(s.getOutputStream(), true).println("there");
			assertEquals("hello there", new BufferedReader(new InputStreamReader(s.getInputStream())).readLine());
		}
		// a request in hand, or one moments ago, keeps restarts back
		String reason = RestartManager.getInstance().peekNoneRestartReason();
		assertTrue(reason, reason.contains("Last Post was too close") || reason.contains("Still processing 1 upload"));
		assertFalse(server.isMarked4Restart());
		byte[] reply = (SimpleEmbeddedServer.MARKED_4_RESTART + ". Try later").getBytes();
		assertTrue(SimpleEmbeddedServer.isMarked4RestartResult(reply, 0, reply.length));
		assertFalse(SimpleEmbeddedServer.isMarked4RestartResult("hello".getBytes(), 0, 5));
	}

	/** A request whose work goes on after processWithFuture returns keeps restarts back until it completes. */
	@Test
	public void embeddedServerCountsARequestUntilItsFutureCompletes() throws Exception
	{
		final List<CallBack2<Boolean>> completions = Collections.synchronizedList(new ArrayList<CallBack2<Boolean>>());
		final CountDownLatch handedOn = new CountDownLatch(1);
		SimpleEmbeddedServer server = new SimpleEmbeddedServer(0)
		{
			protected FutureTask processWithFuture(CloseHelper closer, Socket s) throws Exception
			{
				return cb -> {
					completions.add(cb);
					handedOn.countDown();
				};
			}
		};
		server.start();
		try (Socket s = new Socket("localhost", server.getServicePort()))
		{
			assertTrue(handedOn.await(5, TimeUnit.SECONDS));
			Thread.sleep(200);
			assertTrue(RestartManager.getInstance().peekNoneRestartReason().contains("Still processing 1 upload"));
			completions.get(0).onCallBack(true);
			assertFalse(RestartManager.getInstance().peekNoneRestartReason().contains("Still processing"));
		}
	}
}
