package com.fenvaza.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.File;
import java.io.OutputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;

import javax.mail.internet.MimeMessage;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import com.fenvaza.businessobjects.SystemIssueTracking;
import com.fenvaza.util.closers.CloseHelper;
import com.fenvaza.util.drCheckers.FrontEndWatcher;
import com.fenvaza.util.drCheckers.HealthChecker;
import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.GreenMailUtil;
import com.icegreen.greenmail.util.ServerSetup;

/** Disaster checks, the admin digest mailed over SMTP (GreenMail on localhost), log and environment watchers. */
public class MonitoringTest
{
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();
	private GreenMail smtp;
	private PCNGConfig cfg;

	@Before
	public void start() throws Exception
	{
		int port;
		try (ServerSocket s = new ServerSocket(0))
		{
			port = s.getLocalPort();
		}
		smtp = new GreenMail(new ServerSetup(port, "127.0.0.1", ServerSetup.PROTOCOL_SMTP));
		smtp.start();
		cfg = ConfigFiles.init(tmp.getRoot(), "mail.smtp.host=127.0.0.1", "mail.smtp.port=" + port, "quavibex.enable.email.domain.check=false",
				"quavibex.urgent.support.email.0=admin@ops.example", "quavibex.log.file.watcher.check.to.save=" + tmp.getRoot() + "/positions",
				"dr.health.check.interval.in.min=0");
	}

	@After
	public void stop()
	{
		smtp.stop();
	}

	@Test
	public void checkersProblemsReachTheAdminAsOneDigest() throws Exception
	{
		DisasterRecoveryAgent agent = DisasterRecoveryAgent.getInstance();
		final int[] calls = { 0 };
		DisasterRecoveryAgent.PeriodicChecker disk = agent.add(new DisasterRecoveryAgent.PeriodicChecker()
		{
			public long getCallInterval()
			{
				return 0;
			}

			public String check()
			{
				return ++calls[0] == 1 ? "disk /data is full" : null;
			}

			public boolean isShouldRunEvenNotMaster()
			{
				return true;
			}
		});
		// a thread tracked for longer than 100 ms counts as stuck; its report is not accumulated
		StuckThreadWatcher stuck = new StuckThreadWatcher(100);
		final CountDownLatch tracked = new CountDownLatch(1);
		final CountDownLatch release = new CountDownLatch(1);
		Thread worker = new Thread(() -> {
			try
			{
				stuck.track(() -> {
					tracked.countDown();
					return release.await(10, java.util.concurrent.TimeUnit.SECONDS);
				});
			}
			catch (Exception e)
			{
				throw new RuntimeException(e);
			}
		}, "slow-worker");
		try
		{
			agent.checkServers();
			assertTrue(agent.isInDiasterMode());
			assertEquals(0, smtp.getReceivedMessages().length);
			worker.start();
			tracked.await();
			Thread.sleep(250);
			agent.checkServers();
			assertTrue(smtp.waitForIncomingEmail(20000, 1));
			MimeMessage m = smtp.getReceivedMessages()[0];
			assertEquals("admin@ops.example", ((javax.mail.internet.InternetAddress) m.getAllRecipients()[0]).getAddress());
			String subject = m.getSubject();
			assertTrue(subject, subject.startsWith("Accumulated on "));
			assertTrue(subject, subject.contains("Problem detected") && subject.contains("There are 1 long running threads"));
			String body = GreenMailUtil.getBody(m);
			assertTrue(body, body.contains("disk /data is full") && body.contains("slow-worker"));
		}
		finally
		{
			release.countDown();
			worker.join();
			agent.remove(disk);
			stuck.setMinStuckTimeInMS(Long.MAX_VALUE / 4);
		}
		int before = calls[0];
		agent.checkServers();
		assertEquals(before, calls[0]);
	}

	@Test
	public void healthCheckersReportIssuesToListeners() throws Exception
	{
		// the front end's alive page, served on a localhost port
		final String[] page = { DisasterRecoveryAgent.PCNG_ALIVE_CONTENT };
		SimpleEmbeddedServer front = new SimpleEmbeddedServer(0)
		{
			protected void process(CloseHelper closer, Socket s) throws Exception
			{
				s.getInputStream().read(new byte[4096]);
				OutputStream out = s.getOutputStream();
				out.write(("HTTP/1.0 200 OK\r\nContent-Length: " + page[0].length() + "\r\n\r\n" + page[0]).getBytes());
				out.flush();
			}
		};
		front.start();
		cfg.setConfig("quavibex.frontend.alive.url", "http://localhost:" + front.getServicePort() + "/SpeechIndexing/pcng.alive.jsp");
		final List<Map<String, SystemIssueTracking>> heard = Collections.synchronizedList(new ArrayList<Map<String, SystemIssueTracking>>());
		DisasterRecoveryAgent agent = DisasterRecoveryAgent.getInstance();
		agent.add(issues -> heard.add(issues));
		HealthChecker fe = agent.addHealthChecker(new FrontEndWatcher());
		try
		{
			agent.checkServers();
			assertTrue(heard.get(heard.size() - 1).isEmpty());
			page[0] = "maintenance";
			agent.checkServers();
			Map<String, SystemIssueTracking> issues = heard.get(heard.size() - 1);
			assertEquals(1, issues.size());
			assertTrue(issues.containsKey("Connectivity check"));
		}
		finally
		{
			agent.remove(fe);
		}

		// environment: tmp dir made, disk space judged by the configured percentage
		cfg.setConfig("pcng.disable.native.app.checks", "true");
		assertNull(new CheckEnvironment(false).checkBasics());
		assertTrue(new File(cfg.getConfig("pcng.tmp.dir")).isDirectory());
		cfg.setConfig("quavibex.minimum.disk.free.space.percentage", "0");
		CheckEnvironment.checkDiskSpace(tmp.getRoot());
		cfg.setConfig("quavibex.minimum.disk.free.space.percentage", "101");
		try
		{
			CheckEnvironment.checkDiskSpace(tmp.getRoot());
			fail("no disk has more than 100% free");
		}
		catch (RuntimeException expected)
		{
			assertTrue(expected.getMessage().contains("Free space too low"));
		}

		// retries wait a full interval after the last failure, and are granted once per interval
		StatsTracker st = new StatsTracker().setRetryIfHappenedBeforeTime(100);
		assertTrue(st.canTryNow());
		st.track();
		assertFalse(st.canTryNow());
		Thread.sleep(150);
		assertTrue(st.canTryNow());
		assertFalse(st.canTryNow());
		st.setMaxTrackedTime(10);
		Thread.sleep(20);
		assertTrue(st.canTryNow());
	}

	@Test
	public void failingHealthCheckerReachesTheDigest() throws Exception
	{
		// drop what earlier tests left to accumulate
		cfg.setConfig("quavibex.enable.disater.emails", "false");
		DisasterUtil.sendSysAdminEmail("flush", DisasterUtil.NONE_ACCUMULATE_MSG);
		cfg.setConfig("quavibex.enable.disater.emails", "true");
		// the front end refuses connections
		try (ServerSocket s = new ServerSocket(0))
		{
			cfg.setConfig("quavibex.frontend.alive.url", "http://localhost:" + s.getLocalPort() + "/pcng.alive.jsp");
		}
		cfg.setConfig("dr.health.check.interval.in.min", "0.01");
		DisasterRecoveryAgent agent = DisasterRecoveryAgent.getInstance();
		HealthChecker fe = agent.addHealthChecker(new FrontEndWatcher());
		try
		{
			Thread.sleep(700);
			agent.checkServers();
			assertTrue(agent.isInDiasterMode());
			// a pass with no checker due leaves disaster mode as the last checks set it
			agent.checkServers();
			assertTrue(agent.isInDiasterMode());
		}
		finally
		{
			agent.remove(fe);
		}
		DisasterUtil.sendSysAdminEmail("Problem detected, check server log for details", DisasterUtil.NONE_ACCUMULATE_MSG + "end");
		assertTrue(smtp.waitForIncomingEmail(20000, 1));
		MimeMessage m = smtp.getReceivedMessages()[0];
		assertTrue(m.getSubject(), m.getSubject().contains("details -  (2 times)"));
		assertTrue(GreenMailUtil.getBody(m).contains("Connection refused"));
	}

	@Test
	public void criticalWatcherRunsHandlerStepsThenRestores() throws Exception
	{
		File handlerLog = new File(tmp.getRoot(), "handler.log");
		File handler = ConfigFiles.write(tmp.getRoot(), "handler.sh", "#!/bin/sh", "echo \"$1\" >> " + handlerLog,
				"[ \"$1\" = 1 ] && exit 1", "exit 0");
		handler.setExecutable(true);
		cfg.setConfig("quavibex.log.file.critical.handler", handler.getPath());
		cfg.setConfig("quavibex.log.file.watch.critial.min.normal.age.in.sec", "0");
		File log = tmp.newFile("server.log");
		LogFileWatcher watcher = new LogFileWatcher();
		watcher.setSpecificLogFiles(new String[] { log.getPath() });
		LogFileCriticalWatcher critical = new LogFileCriticalWatcher(watcher);
		// seven loops with 101 out-of-memory lines each: four are skipped after start, three make it critical
		for (int loop = 0; loop < 7; loop++)
		{
			StringBuilder sb = new StringBuilder();
			for (int i = 0; i < 101; i++)
				sb.append("2024-01-01 10:00:0" + (i % 10) + " ERROR java.lang.OutOfMemoryError: Java heap space\n");
			Files.write(log.toPath(), sb.toString().getBytes(), java.nio.file.StandardOpenOption.APPEND);
			try
			{
				watcher.verifyLogFiles();
				fail("errors must be reported");
			}
			catch (DisasterRecoveryAgent.StatusCheckWarningException expected)
			{
				assertEquals(101, expected.getVeryCriticalCount());
			}
			critical.examine();
		}
		assertEquals(List.of("0"), Files.readAllLines(handlerLog.toPath()));
		assertTrue(critical.checkInCriticalMode().startsWith("consectiveCriticalErrorLoop=3"));
		// three clean loops: the next step fails, so the service is restored and the steps reset
		for (int loop = 0; loop < 3; loop++)
		{
			Thread.sleep(5); // the back-to-normal age must pass the minimum of 0 ms
			watcher.verifyLogFiles();
			critical.examine();
		}
		assertEquals(List.of("0", "1", "restore"), Files.readAllLines(handlerLog.toPath()));
		assertNull(critical.checkInCriticalMode());
		assertTrue(smtp.waitForIncomingEmail(20000, 2));
		assertTrue(smtp.getReceivedMessages()[0].getSubject().contains("consecutive loops with too many critical errors"));
	}
}
