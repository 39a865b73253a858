package com.fenvaza.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.nio.file.StandardOpenOption;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import com.fenvaza.util.busyness.HostBusinessCheck;
import com.fenvaza.util.busyness.HostBusinessData;
import com.fenvaza.util.busyness.LinuxTopReader;

/** The commands LogFileWatcher (check.once), HostBusinessCheck and TuyaRebooter. */
public class WatchCommandsTest
{
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	/** Runs LogFileWatcher as a user would, in a folder holding config/pcng.config; gives exit code and output. */
	private ObjectPair<Integer, String> logFileWatcher(File dir, String log) throws Exception
	{
		File out = new File(dir, "out.txt");
		Process p = new ProcessBuilder(new File(System.getProperty("java.home"), "bin/java").getPath(), "-cp", System.getProperty("java.class.path"),
				"-Dcheck.once=true", "-Duser.home=" + dir, LogFileWatcher.class.getName(), log).directory(dir).redirectErrorStream(true)
						.redirectOutput(out).start();
		int rc = p.waitFor();
		return new ObjectPair<Integer, String>(rc, new String(Files.readAllBytes(out.toPath())));
	}

	@Test
	public void logFileWatcherReportsCriticalLinesOnceAndPassesCleanLogs() throws Exception
	{
		File dir = tmp.getRoot();
		new File(dir, "config").mkdir();
		new File(dir, "storage").mkdir();
		ConfigFiles.write(new File(dir, "config"), "pcng.config", "quavibex.storage.location=" + dir + "/storage",
				"quavibex.log.file.watcher.check.to.save=" + dir + "/positions");
		File bad = ConfigFiles.write(dir, "bad.log", "2024-01-01 10:00:00 INFO start", "2024-01-01 10:00:05 ERROR java.lang.OutOfMemoryError: Java heap space");
		ConfigFiles.write(dir, "clean.log", "2024-01-01 10:00:00 INFO all good", "2024-01-01 10:00:01 WARN Ignorable Exception: retried");

		ObjectPair<Integer, String> r = logFileWatcher(dir, "bad.log");
		assertEquals(r.o2, 1, (int) r.o1);
		assertTrue(r.o2, r.o2.contains("StatusCheckWarningException") && r.o2.contains("Line 2: 2024-01-01 10:00:05 ERROR java.lang.OutOfMemoryError"));
		// read positions are kept: the same lines are not reported again, new ones are
		r = logFileWatcher(dir, "bad.log");
		assertEquals(r.o2, 0, (int) r.o1);
		Files.write(bad.toPath(), "2024-01-01 10:01:00 ERROR Failed to index: java.io.IOException: disk\n".getBytes(), StandardOpenOption.APPEND);
		r = logFileWatcher(dir, "bad.log");
		assertEquals(1, (int) r.o1);
		assertTrue(r.o2, r.o2.contains("Line 3: ") && !r.o2.contains("Line 2: "));
		r = logFileWatcher(dir, "clean.log");
		assertEquals(r.o2, 0, (int) r.o1);
	}

	/** The figures a LinuxTopReader takes from these lines of top's output. */
	private static HostBusinessData readTop(String... lines) throws Exception
	{
		HostBusinessData data = new HostBusinessData();
		LinuxTopReader reader = new LinuxTopReader(data);
		for (String line : lines)
			reader.acceptTopOutput(line);
		return data;
	}

	@Test
	public void hostBusinessCheckReadsTopAndSharesItsStatusFile() throws Exception
	{
		// both forms of top's memory lines
		String oldMem = "Mem:   2478164k total,  1609464k used,   868700k free,   255192k buffers";
		String oldSwap = "Swap:  1046524k total,        0k used,  1046524k free,   928772k cached";
		HostBusinessData old = readTop("%Cpu(s):  5.5%us,  1.2%sy,  0.0%ni, 93.3%id,  0.7%wa,  0.0%hi,  0.0%si,  0.0%st", oldMem, oldSwap);
		assertEquals("93.3", old.getCpuIdle());
		assertEquals("0.7", old.getCpuSwapping());
		assertEquals("1755", old.getFreeRAM());
		// an idle figure of 100 runs into the comma before it
		assertEquals("100.0", readTop("%Cpu(s):  0.0%us,  0.0%sy,  0.0%ni,100.0%id,  0.0%wa,  0.0%hi,  0.0%si,  0.0%st", oldMem, oldSwap).getCpuIdle());
		HostBusinessData kib = readTop("%Cpu(s): 88.9 us, 11.1 sy,  0.0 ni,  0.0 id,  0.0 wa,  0.0 hi,  0.0 si,  0.0 st",
				"KiB Mem : 24683060 total, 21427756 free,  1481392 used,  2086104 buff/cache",
				"KiB Swap:  2031608 total,   566936 free,  1464672 used. 23201668 avail Mem");
		assertEquals("0.0", kib.getCpuIdle());
		assertEquals("1430", kib.getSwapUsedInMB());
		assertEquals("22657", kib.getFreeRAM());

		// this machine's top, through the process that holds the check port
		int port;
		try (ServerSocket s = new ServerSocket(0))
		{
			port = s.getLocalPort();
		}
		ConfigFiles.init(tmp.getRoot(), "quavibex.slave.busy.check.port=" + port);
		String home = System.getProperty("user.home");
		System.setProperty("user.home", tmp.getRoot().getPath());
		HostBusinessCheck producer, consumer;
		try
		{
			producer = new HostBusinessCheck();
			consumer = new HostBusinessCheck();
		}
		finally
		{
			System.setProperty("user.home", home);
		}
		producer.refresh();
		File status = PCNGUtil.toTmpMemoryFile("quavibex.sys.status." + PCNGUtil.getUserName() + ".cur");
		assertTrue(status.exists());
		for (int i = 0; i < 150 && "4000".equals(producer.getFreeRAM()); i++)
			Thread.sleep(100);
		assertNotEquals("4000", producer.getFreeRAM());
		float idle = producer.getHostBusinessData().getCpuIdleAsPercent();
		assertTrue(idle >= 0 && idle <= 100);
		assertTrue(new File(tmp.getRoot(), "top-stats.history").exists());
		// another process finds the port taken and reads the status file
		consumer.refresh();
		assertTrue(consumer.getHostBusinessData() != null && ((HostBusinessData) PCNGUtil.readObject(status)).getCpuIdle() != null);
	}

	@Test
	public void tuyaRebooterSwitchesTheMachinesOutletOff() throws Exception
	{
		File script = new File(System.getProperty("basedir", "."), "../stubs/scripts/tuya-control.sh").getCanonicalFile();
		ConfigFiles.init(tmp.getRoot(), "quavibex.tuya.reboot.script=" + script, "quavibex.reboot.expected.up.time.in.min=1");
		File plugs = ConfigFiles.write(tmp.getRoot(), "plugs.config", "{\"tuyaPlugs\": [",
				" {\"id\": \"plug-a\", \"ip\": \"127.0.0.1\", \"localKey\": \"k1\", \"outlets\": [",
				"   {\"outletId\": \"2\", \"machineId\": \"quavibex-127.0.0.1\"}, {\"outletId\": \"3\", \"machineId\": \"quavibex-127.0.0.3\"}]},",
				" {\"id\": \"plug-b\", \"localKey\": \"k2\", \"outlets\": [{\"outletId\": \"1\", \"machineId\": \"quavibex-127.0.0.1\"}]}]}");
		TuyaRebooter rebooter = new TuyaRebooter().parseTuyaConfig(plugs);
		assertFalse(rebooter.initReboot("127.0.0.2", ip -> true));
		assertTrue(rebooter.initReboot("127.0.0.1", ip -> true));
		File switches = new File(plugs.getPath() + ".switches");
		for (int i = 0; i < 100 && (!switches.exists() || Files.readAllLines(switches.toPath()).size() < 2); i++)
			Thread.sleep(50);
		List<String> lines = Files.readAllLines(switches.toPath());
		lines.sort(null);
		// each plug holding an outlet of the machine is switched off (and on again 30 s later)
		assertEquals(List.of("plug-a 2 false", "plug-b 1 false"), lines);
	}
}
