package com.fenvaza.util.busyness;

import com.fenvaza.util.ExternalCmd;
import com.fenvaza.util.ObjectCallBack;
import com.fenvaza.util.ObjectHolder;
import com.fenvaza.util.os.CommandRunnerUtil;
import com.fenvaza.util.restarters.RestartChecker;
import com.fenvaza.util.restarters.RestartManager;

import java.util.HashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.log4j.Logger;

/**
 * Runs top in batch mode and parses its Cpu, Mem and Swap lines into the given HostBusinessData.
 */
public class LinuxTopReader {
	private static final Logger logger = Logger.getLogger(LinuxTopReader.class);

	private HashMap<Pattern, ObjectCallBack<Matcher, Void>> topLineReaders = new HashMap<>();
	final StringBuilder accum = new StringBuilder();
	final ObjectHolder<Integer> accumLineCount = new ObjectHolder<Integer>(0);
	private volatile boolean restartRequested;
	private volatile boolean topProcessKilled;
	public LinuxTopReader(final HostBusinessData hostBusinessData) {		
		// Captures the id and wa values. For example "100.0%id,  0.0%wa," gives "100.0" and "0.0".
		// Each value needs a decimal point, follows a space or comma, and may be followed by % and spaces.
		add(Pattern.compile("^%?Cpu\\S*\\s*:\\s.*[\\s,]" 
			+ makeTopCaptureField("id") 
			+ makeTopCaptureField("wa")
			+ ".*"), 
			new ObjectCallBack<Matcher, Void>() {
				@Override
				public Void get(Matcher m) throws Exception {
					hostBusinessData.setCpuIdle(m.group(1));
					hostBusinessData.setCpuSwapping(m.group(2));					
					return null;
				}
			}
		);
		// Newer format. "avail Mem" becomes free RAM, for example 566936 KiB gives 553 MB.
		add(Pattern.compile(
			".*\\sKiB Swap\\s*:\\s.*\\s(\\d+) used.\\s+(\\d+) avail Mem"),
			new ObjectCallBack<Matcher, Void>() {
				@Override
				public Void get(Matcher m) throws Exception {
					// "KiB" style top output
					hostBusinessData.setFreeRAM(kb2mb(m.group(2)));
					hostBusinessData.setSwapUsedInMB(kb2mb(m.group(1)));
					return null;
				}
			}
		);
		// Older format. Free RAM is "free" plus "cached", where cached sits on the Swap line. For
		// example 868700k and 928772k give 848 + 907 = 1755 MB.
		add(Pattern.compile(
				".*\\sMem:\\s.*\\s(\\d+)k\\sfree,\\s.*\\sSwap:\\s.*\\s(\\d+)k used, .*\\s(\\d+)k cached"),
				new ObjectCallBack<Matcher, Void>() {
					@Override
					public Void get(Matcher m) throws Exception {
						// "k"-suffixed style top output
						hostBusinessData.setSwapUsedInMB(kb2mb(m.group(2)));
						int free = kb2mb(m.group(1));
						int cached = kb2mb(m.group(3));
						hostBusinessData.setFreeRAM(free + cached);
						return null;
					}
				}
		);
		
		RestartManager.getInstance().add(new RestartChecker() {
			@Override
			public void prepare4Restart() {
				restartRequested = true;
			}
			
			@Override
			public void onEverythingReady2Restart() {
			}
			
			@Override
			public String getNonRestartableReason() throws Exception {
				if (!topProcessKilled) {
					return "HostBusinessness top process not killed yet.";
				}
				return null;
			}
			
			@Override
			public String getName() {
				return LinuxTopReader.class.getName();
			}
		});
	}
	
	/**
	 * Truncates toward zero, for example "1464672" gives 1430.
	 */
	private int kb2mb(String kb) {
		return (int)(Float.parseFloat(kb) / 1024);
	}
	
	private void add(Pattern pattern, ObjectCallBack<Matcher, Void> handler, 
			Pattern... more) {
		topLineReaders.put(pattern, handler);
		
		if (more != null) {
			for (Pattern p : more) {
				topLineReaders.put(p, handler);
			}
		}
	}
	
	private String makeTopCaptureField(String field) {
		return "(\\d+\\.\\d+)%?\\s*" + field + ",\\s+";
	}
	
	// Sample top output lines:
	// %Cpu(s):  0.0%us,  0.0%sy,  0.0%ni,100.0%id,  0.0%wa,  0.0%hi,  0.0%si,  0.0%st
	// Cpu(s):  5.5% us,  1.2% sy,  0.0% ni, 93.3% id,  0.0% wa,  0.0% hi
	//
	// Mem:  4048376k total,  3948108k used,    100268k free,   220968k buffers
	// Swap:  2031608k total,  1497448k used,   534160k free,        0k cached
	//
	// Mem:   2478164k total,  1609464k used,   868700k free,   255192k buffers
	// Swap:  1046524k total,        0k used,  1046524k free,   928772k cached
	//
	// KiB Mem:   4048376 total,  3951668 used,    96708 free,   220404 buffers
	// KiB Swap:  2031608 total,  1464672 used,   566936 avail Mem 
	
	public void acceptTopOutput(String line) throws Exception {
		if (logger.isDebugEnabled()) {
			logger.debug("Received |" + line + "|line");
		}
		
		line = line.trim();
		// Accumulate lines for all the patterns
		accum.append(line).append(" ");
		
		// Process per 3 lines of top output
		if (++accumLineCount.value == 3) {
			line = accum.toString().trim();
			if (logger.isDebugEnabled()) {
				logger.debug("Processing accum lines as: |" + line + "|");
			}
			
			for (Pattern pat: topLineReaders.keySet()) {
				Matcher m = pat.matcher(line);
				// matches() needs the whole joined string to fit the pattern, not just part of it.
				if (m.matches()) {
					topLineReaders.get(pat).get(m);
				}
			}
			
			accumLineCount.value = 0;
			accum.setLength(0);
		}
	}
	
	public void launchTopReader() throws Exception {		
		try {
			while (true) {
				final String cmd = "export HOME=; top -b -E k | grep --line-buffered -E 'Cpu|Mem|Swap'";
				CommandRunnerUtil.executeCmd(
						new ExternalCmd(true, cmd), 
						new ObjectCallBack<String, Boolean>() {
					@Override
					public Boolean get(String line) throws Exception {
						// Once a restart is requested, no further lines are parsed.
						if (restartRequested) {
							return false;
						}
						
						acceptTopOutput(line);
						return null;
					}
				});
				
				if (restartRequested) {
					break;
				}
				
				// If top exits, it is started again after a minute.
				Thread.sleep(60000); 
			}
		} finally {
			// Set however the loop ends, so the restart check stops blocking.
			topProcessKilled = true;
		}
	}
}
