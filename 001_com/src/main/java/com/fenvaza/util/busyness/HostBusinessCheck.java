/*
 * Keeps a per-host snapshot of CPU, memory, swap and sensor temperatures that one process produces
 * and other processes read from files. refresh tries to bind a configured port, which acts as a
 * host-wide lock. The process that wins starts a top reader and a job that, about every ten
 * seconds, adds temperatures to the snapshot, writes it to one of three rotating files, repoints a
 * .cur symlink at that file and appends a line to a history file. Processes that lose the bind
 * reread the .cur file once their copy is older than two thirds of the interval. A restart checker
 * detaches and closes the history stream, and it holds off a restart while a history line is being
 * written.
 */
package com.fenvaza.util.busyness;

import com.fenvaza.util.Executable;
import com.fenvaza.util.ExternalCmd;
import com.fenvaza.util.JobRunner;
import com.fenvaza.util.PCNGConfig;
import com.fenvaza.util.PCNGUtil;
import com.fenvaza.util.StringUtil;
import com.fenvaza.util.closers.CloseHelper;
import com.fenvaza.util.os.CommandRunnerUtil;
import com.fenvaza.util.restarters.RestartChecker;
import com.fenvaza.util.restarters.RestartManager;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.PrintStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.Date;
import java.util.Random;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.log4j.Logger;

public class HostBusinessCheck {
	private static final Logger logger = Logger.getLogger(HostBusinessCheck.class);

	/**
	 * Tri-state: null means binding the status port must still be tried, false means this process
	 * reads the shared file, and true means it owns the port and produces the status.
	 */
	private Boolean hasSlaveBusySocket = null;
	private HostBusinessData hostBusinessData = new HostBusinessData();
	private long lastRefreshAt = 0;
	/**
	 * Refresh period in ms for the producer job; readers reread once two thirds of it (6666 ms)
	 * have passed since lastRefreshAt.
	 */
	private long interval2RefreshStatus = 10000;
	/**
	 * Base path of the rotating status files: the snapshot is written to this path plus .0, .1 or
	 * .2, and the .cur file is a symlink to the latest one.
	 */
	private String statusFile = PCNGUtil.toTmpMemoryFile("quavibex.sys.status." + PCNGUtil.getUserName()).getAbsolutePath();
	private File curStatusFile = new File(statusFile + ".cur");
	private String statsHistorySeparator = ", ";
	private PrintStream statsHistoryWriter;
	/**
	 * Set while a history line is being written, so the restart checker can report that the
	 * process is not restartable yet.
	 */
	private boolean writingHistory;
	
	// So that we may read while writing
	private int statusId = 0; 

	public HostBusinessCheck() {
		File statsHistory = new File(PCNGUtil.getUserHome(), "top-stats.history");
		try {
			// Appends to the history file across runs. If opening it fails, the catch also skips
			// registering the restart checker, and statsHistoryWriter stays null, which turns
			// history writing off.
			statsHistoryWriter = new PrintStream(new FileOutputStream(statsHistory, true));
			
			RestartManager.getInstance().add(new RestartChecker.AbstractRestartChecker() {
				private PrintStream printStreamToClose;
				
				@Override
				public void prepare4Restart() {
					// The shared field is nulled first so that fillMachineBusyStatus stops
					// writing; the stream is kept aside and closed only once everything is ready
					// to restart.
					if (statsHistoryWriter != null) {
						printStreamToClose = HostBusinessCheck.this.statsHistoryWriter;
					}
					
					HostBusinessCheck.this.statsHistoryWriter = null;
				}
				@Override
				public void onEverythingReady2Restart() {
					if (printStreamToClose != null) {
						printStreamToClose.close();
					}
				}
				@Override
				public String getNonRestartableReason() throws Exception {
					if (writingHistory) {
						return "Still writing top history";
					}
					
					return null;
				}
			});
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		}
	}
		
	private void launchTopReader() throws Exception {
		// The top reader updates this shared data object in place, so the snapshots written by
		// fillMachineBusyStatus carry its CPU and memory values.
		new LinuxTopReader(hostBusinessData).launchTopReader();
	}

	private void fillMachineBusyStatus() throws Exception {
		HostBusinessData thisHostBusinessData = hostBusinessData;
		thisHostBusinessData.setHostTemperatures(readTemperatures());
		lastRefreshAt = System.currentTimeMillis();
		hostBusinessData = thisHostBusinessData;
		
		File myStatusFile = new File(statusFile + "." + statusId);
		PCNGUtil.writeObject(myStatusFile, thisHostBusinessData);
		// Repoints the .cur symlink at the file just written; readers always go through .cur, and
		// the earlier files stay intact until their id comes round again.
		CommandRunnerUtil.executeCmd(ExternalCmd.fromAbsoluteSafeCmd(
				"ln -sf " + myStatusFile.getAbsolutePath() + " " + curStatusFile.getAbsolutePath()));
		
		statusId++;
		// Rotates the ids 0, 1, 2, 0, so each file is overwritten only on every third write.
		if (statusId > 2) {
			statusId = 0;
		}
		
		// Copied to a local because prepare4Restart may set the field to null at any moment; the
		// history dump is on unless the config flag quavibex.dump.top.stats is false.
		PrintStream ps = statsHistoryWriter;
		if (ps != null && PCNGConfig.getInstance()
				.getConfigAsBoolean("quavibex.dump.top.stats", true)) {
			writingHistory = true;
			try {
				synchronized (ps) {
					ps.print(PCNGUtil.format(new Date()));
					ps.print(statsHistorySeparator);
					hostBusinessData.print(ps, statsHistorySeparator).println();
				}
			} finally {
				writingHistory = false;
			}
		}
	}

	/**
	 * Runs sensors and parses its blank-line-separated blocks, keeping only k10temp- and coretemp-
	 * blocks; the first line of each block is its name. For example, in block coretemp-isa-0000
	 * the line "Core 0:  +45.0°C  (high = +80.0°C, crit = +100.0°C)" yields a reading named
	 * coretemp-isa-0000-Core 0 with temp 45.0, high 80.0 and critical 100.0. On any failure, the
	 * readings collected so far are returned.
	 */
	private static ArrayList<SensorsTemperature> readTemperatures() {
		ArrayList<SensorsTemperature> thisTemps = new ArrayList<>();

		try {
			// "|| true" makes the shell command exit with status zero even when sensors is missing
			// or fails.
			String cmd = "sensors || true";
			String s = CommandRunnerUtil.execute4Output(new ExternalCmd(true, cmd));
			String blockName = null;
			boolean wantedBlock = false;
			final String tempCelsius = "([\\+\\-]\\d+\\.\\d?)\u00B0C"; // <sup>o</sup> C
			Pattern tempPattern = Pattern.compile("^(\\S[^:]*):\\s+" + tempCelsius + ".*");
			Pattern highPattern = Pattern.compile(".*high = " + tempCelsius + ".*");
			Pattern critPattern = Pattern.compile(".*crit = " + tempCelsius + ".*");
			SensorsTemperature curTemp = null;
			for (String line : s.split("\n")) {
				if (blockName == null) {
					blockName = line;
					if (blockName.startsWith("k10temp-") || blockName.startsWith("coretemp-")) {
						wantedBlock = true;
						curTemp = null;
					}
				} else {
					if (StringUtil.getInstance().isEmpty(line)) {
						blockName = null;
						wantedBlock = false;
						curTemp = null;
					} else {
						if (wantedBlock) {
							Matcher m = tempPattern.matcher(line);
							if (m.matches()) {
								String tempName = m.group(1);
								float temp = Float.parseFloat(m.group(2));
								curTemp = new SensorsTemperature(blockName + "-" + tempName, temp);
								thisTemps.add(curTemp);
							}
							
							// A high or crit value on a line that is not itself a reading, such as
							// a continuation line, is attached to the most recent reading of the
							// block.
							if (curTemp != null) {
								m = highPattern.matcher(line);
								if (m.matches()) {
									curTemp.setHigh(Float.parseFloat(m.group(1)));
								}
								
								m = critPattern.matcher(line);
								if (m.matches()) {
									curTemp.setCritical(Float.parseFloat(m.group(1)));
								}
							}
						}
					}
				}
			}
		} catch (Exception e) {
			try {
				if (PCNGUtil.isInsideEC2()) {
					if (logger.isDebugEnabled()) {
						logger.debug("Failed to reach sensors out: " + e.getMessage());
					}
				} else {
					e.printStackTrace();
				}
			} catch (Exception e1) {
				e1.printStackTrace();
			}
		}
		
		return thisTemps;
	}

	
	/**
	 * Sleeps a random time from lenInMS to just under twice that, so 200 gives 200 to 399 ms; a
	 * non-positive value makes nextInt throw, and the empty catch turns that into no sleep.
	 */
	private static void sleep(int lenInMS) {
		try {
			Thread.sleep(new Random().nextInt(lenInMS) + lenInMS);
		} catch (Exception e) {
			
		}
	}
	
	/**
	 * Sends on a daemon thread, so a stalled write does not keep the JVM alive.
	 */
	private static void sendMsgSafeAsync(final Socket s, final String msg) {
		Thread t = new Thread(new Runnable() {
			@Override
			public void run() {
				sendMsgSafe(s, msg);
			}
		});
		t.setDaemon(true);
		t.start();
	}

	/**
	 * Writes the message in the platform default charset, then closes the stream and the socket;
	 * errors are swallowed, and the CloseHelper closes whatever was registered.
	 */
	private static void sendMsgSafe(Socket s, String msg) {
		CloseHelper closer = new CloseHelper();
		try {
			closer.add(s);
			OutputStream out = s.getOutputStream();
			closer.add(out);
			out.write(msg.getBytes());
			out.close();
			s.close();
		} catch (Exception e) {

		} finally {
			closer.close();
		}
		
	}

	/**
	 * The attempt index decides the level: attempts 0 and 1 log at debug, and later ones at warn.
	 */
	private static void log(int lpCount, String msg) {
		msg = msg + ", lp=" + lpCount;
		if (lpCount < 2) {
			logger.debug(msg);
		} else {
			logger.warn(msg);
		}
	}
	
	/**
	 * Makes up to 1000 attempts. The first attempt that binds the status port makes this process
	 * the producer and returns at once. Otherwise the status file is read, and only a read failure
	 * leads to a 6 to 12 second pause and a new try at binding, since the producer may have gone.
	 */
	public void refresh() {
		for (int i = 0; i < 1000; ++i) {
			int checkPort = PCNGConfig.getInstance().getConfigAsInt("quavibex.slave.busy.check.port", 6025);
			if (hasSlaveBusySocket == null) {
				// Set to false before binding, so any failure below leaves this process in reader
				// mode.
				hasSlaveBusySocket = false;
				
				try {						
					sleep(200);
					// Only one process can hold this listening port, so the open socket works as
					// the producer's lock; a bind failure goes to the outer catch.
					final ServerSocket ss1 = new ServerSocket(checkPort);
					log(i, "Serve a host busy status check process");
					try {
						if (!isSkipActualHeavyTask()) {
							// The first snapshot is written before the jobs start, unless the
							// system property skip.cannot.run.script.decode.check is true.
							fillMachineBusyStatus();						
						}
						JobRunner.getInstance().initLongRunningJob(new Executable() {
							@Override
							public void run() throws Exception {
								launchTopReader();
							}
						});
						// This job keeps ss1 open for as long as it runs and closes it only when
						// it ends, which releases the port to other processes.
						JobRunner.getInstance().initLongRunningJob(new Executable() {
							@Override
							public void run() throws Exception {
								try {
									while (true) {
										try {
											Thread.sleep(interval2RefreshStatus);
											fillMachineBusyStatus();
										} catch (Exception ex) {
											ex.printStackTrace();
										}
									}
								} finally {
									try {
										ss1.close();
									} catch (IOException e) {
										e.printStackTrace();
									}
								}
							}
						});
						
						hasSlaveBusySocket = true;
						return;
					} catch (Throwable e) {
						e.printStackTrace();
						ss1.close();
					}
				} catch (Exception ex) {
					log(i, "Unable to listen to the status port: " + checkPort);
					sleep(3000);
				}
			}
			
			// Continue trying to refresh host business status
			if (hasSlaveBusySocket != null && hasSlaveBusySocket) {
				return;
			} else {
				// Only reload when status is about to expire
				if (System.currentTimeMillis() - lastRefreshAt < interval2RefreshStatus * 2 / 3) {
					return;
				}
				
				CloseHelper closer = new CloseHelper();
				try {
					// Load pre-computed status
					hostBusinessData = (HostBusinessData)PCNGUtil.readObject(curStatusFile);
					lastRefreshAt = System.currentTimeMillis();
					return;
				} catch (Exception ex) {
					log(i, "Unable to parse status file: " + curStatusFile.getAbsolutePath());
					// Resetting to null makes the next iteration try to bind the port again.
					hasSlaveBusySocket = null;
				} finally {
					closer.close();
				}		
			}
			
			sleep(6000);
		}
	}

	/**
	 * These values come from the latest snapshot, or from the HostBusinessData defaults before any
	 * refresh has run.
	 */
	public String getCpuIdle() {
		return hostBusinessData.getCpuIdle();
	}

	public String getCpuSwapping() {
		return hostBusinessData.getCpuSwapping();
	}

	public String getSwapUsedInMB() {
		return hostBusinessData.getSwapUsedInMB();
	}

	public String getFreeRAM() {
		return hostBusinessData.getFreeRAM();
	}


	public static void main(String[] ss) throws Exception {
		HostBusinessCheck c = new HostBusinessCheck();
		c.refresh();
	}

	public HostBusinessData getHostBusinessData() {
		return hostBusinessData;
	}

	/**
	 * Only the exact string "true" enables skipping; a missing property gives false.
	 */
	public static boolean isSkipActualHeavyTask() {
		String s = System.getProperty("skip.cannot.run.script.decode.check");
		return "true".equals(s);
	}
}
