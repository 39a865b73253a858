/*
 * Runs periodic health checks on the host and its configuration. Problems are reported by throwing
 * RuntimeException, except the open-file limit, which only warns through PCNGUtil. check is the
 * scheduled entry: unless config disables it, it runs checkBasics and then checkDiskSpaces, and it
 * always returns null. checkBasics needs PCNGConfig initialised, prepares writable working
 * directories and, on its first successful pass, probes the command runner and native tools.
 * checkExecutable and the disk checks are static and can be called on their own.
 */
package com.fenvaza.util;

import com.fenvaza.util.os.CommandRunner;
import com.fenvaza.util.os.CommandRunnerUtil;

import java.io.File;
import java.io.FileReader;
import java.io.LineNumberReader;
import java.util.StringTokenizer;

import org.apache.log4j.Logger;

public class CheckEnvironment implements DisasterRecoveryAgent.PeriodicChecker
{
	

	private static final Logger logger = Logger.getLogger(CheckEnvironment.class);

	

	private boolean checkDAOSanity = true;

	/**
	 * Cleared only after doOneTimeCheckOnly returns normally. A failed probe, or one skipped by
	 * pcng.disable.native.app.checks, is attempted again on the next run.
	 */
	private boolean firstTimeCheck = true;

	private CommandRunner osDependentRunner;

	public CheckEnvironment()
	{
		this(true);
	}

	public CheckEnvironment(boolean checkDAOSanity)
	{
		this.checkDAOSanity = checkDAOSanity;
	}

	
	@Override	
	public long getCallInterval() {
		// every 20 minutes this is run
		return 1000*60*20;
	}
	
	
	@Override
	public String check() throws Exception {
		if(!PCNGConfig.getInstance().getConfigAsBoolean("quavibex.enable.environment.check",true)) {
			// the check is disabled by config
			return null;
		}
		
		checkBasics();
		
		// check free disk space every time we run
		checkDiskSpaces();
		
		return null;
	}
	
	
	/**
	 * Steps stop at the first exception. The tmp dir is created if missing and must be writable.
	 * The ulimit check is skipped on Windows. The job ID dir is checked only when back-end
	 * functions are enabled.
	 */
	public String checkBasics() throws Exception {
		if (!PCNGConfig.getInstance().isInited())
			throw new RuntimeException("PCNGConfig is not even inited.");
		
		PCNGConfig.getInstance().checkAudioStorage();
		
		File f = new File(PCNGConfig.getInstance().getConfig("pcng.tmp.dir"));
		if (!f.exists())
		{
			logger.warn("tmp dir " + f.getAbsolutePath() + " not exist. Creating it...");
			if (!f.mkdirs())
				throw new RuntimeException("Failed to make the tmp dir at " + f.getAbsolutePath());
		}

		if (!f.canWrite())
			throw new RuntimeException("unable to write to temp dir: " + f.getAbsolutePath());

		if (!isWindows())
		{
			checkULimit();
		}
		
		if (firstTimeCheck && 
				!PCNGConfig.getInstance().getConfigAsBoolean("pcng.disable.native.app.checks", false))
		{
			doOneTimeCheckOnly();
			firstTimeCheck = false;
		}
		
		if (PCNGConfig.getInstance().isBackEndFunctionEnabled())
		{
			f = new File(PCNGConfig.getInstance().getConfig("pcng.run.dir"));
			if (!f.exists())
			{
				logger.warn("Job ID directory not exist at: " + f.getAbsolutePath() + ". Creating it...");
				if (!f.mkdirs())
					throw new RuntimeException("Failed to make the job ID dir at " + f.getAbsolutePath());
			}
	
			if (!f.canWrite())
				throw new RuntimeException("unable to write to job id dir at " + f.getAbsolutePath());
		}
		
		return null;
	}

	

	private void doOneTimeCheckOnly() throws Exception
	{
		// running a non-existent command must fail, otherwise the command runner is broken
		if (CommandRunnerUtil.executeCmd(new ExternalCmd("sadsdsdsdwewe"), null, 10000, null, false) == 0)
			throw new RuntimeException("Expecting error finsih...");

		// Repeats the probe through fromAbsoluteSafeCmd with which, so both ways of building an
		// ExternalCmd must report failure before sox is looked up.
		if (CommandRunnerUtil.executeCmd(ExternalCmd.fromAbsoluteSafeCmd("which sadsdsdsdwewe232332"),
				null, 10000, null, false) == 0)
			throw new RuntimeException("Expecting error finsih...");

		checkExecutable("sox", "yum install sox");
	}

	/**
	 * Collects the result through the three-argument overload and throws its message, with the
	 * trailing newline trimmed, when the executable is missing.
	 */
	public static void checkExecutable(String name, String prepareInsturction) throws Exception
	{
		StringBuilder sb = new StringBuilder();
		checkExecutable(name, sb, prepareInsturction);

		if (sb.length() > 0)
			throw new RuntimeException(sb.toString().trim());
	}

	/**
	 * Appends one newline-terminated line per missing executable instead of throwing, so a caller
	 * can test several names and fail once with all of them. A non-zero exit from which counts as
	 * missing.
	 */
	public static void checkExecutable(String name, StringBuilder errorMessages, String prepareInsturction)
			throws Exception
	{
		if (isWindows())
		{
			logger.warn("Running on windows, Will not check if native app exist: " + name);
			return;
		}
		
		if (CommandRunnerUtil.executeCmd(new ExternalCmd("which", new Object[] { name })) != 0)
			errorMessages.append("Executable not exist or invalid: " + name + ". Instruction: " + prepareInsturction + "\n");
	}

	public static boolean isWindows()
	{
		return CommandRunnerUtil.isWindows();
	}


	public CommandRunner getOsDependentRunner()
	{
		if (osDependentRunner == null)
			osDependentRunner = CommandRunnerUtil.getOsDependentRunner();
		return osDependentRunner;
	}
	

	/**
	 * Looks for a line whose first token equals the pcng.run.as user and that mentions hard and
	 * nofile. For example, 'appuser hard nofile 999999' gives 999999, which is at least 5000, so
	 * the method returns quietly. A value under 5000 warns and scanning goes on, and reaching the
	 * end of the file adds a 'not found' warning. A blank run-as user skips the check.
	 */
	private void checkULimit() throws Exception
	{
		File ulimitFIle = new File("/etc/security/limits.conf");

		LineNumberReader lnr = new LineNumberReader(new FileReader(ulimitFIle));

		String configInsutruction = "Please config "
				+ ulimitFIle.getAbsolutePath()
				+ " as: \n"
				+ "<acct.name>          hard    nofile          999999\n"
				+ "<acct.name>          soft    nofile          999999\n"
				+ "<acct.name>          hard    nproc           999999\n"
				+ "<acct.name>          soft    nproc           999999\n"
				+ "<acct.name>          hard    *               unlimited\n"
				+ "<acct.name>          soft    *               unlimited\n"
				+ "<acct.name>          hard    stack           999999\n"
				+ "<acct.name>          soft    stack           999999\n"
				+ "<acct.name>          hard    memlock         128\n"
				+ "<acct.name>          soft    memlock         128\n";

		try
		{
			String runas = PCNGConfig.getInstance().getConfig("pcng.run.as");
			if (StringUtil.getInstance().isEmpty(runas))
				return;

			String line;
			while ((line = lnr.readLine()) != null)
			{
				if (line.contains(runas) && line.contains("hard") && line.contains("nofile"))
				{
					StringTokenizer st = new StringTokenizer(line, " \t");
					if (!st.nextToken().equals(runas))
						continue;

					st.nextToken(); // hard
					st.nextToken(); // nofile
					// Assumes the user, type, item, value column order; a non-numeric value throws
					// NumberFormatException.
					long l = Long.parseLong(st.nextToken());
					if (l < 5000)
						PCNGUtil.warn("Linux open file for the running user is too small! It's only " + l + ". \n\n"
								+ configInsutruction);
					else
						return;
				}

			}

			PCNGUtil.warn("Proper ulimit config is not found! " + configInsutruction);
		}
		finally
		{
			lnr.close();
		}
	}
	
	public static void checkDiskSpaces() throws Exception
	{
		String s = CommandRunnerUtil.execute4Output(ExternalCmd.fromAbsoluteSafeCmd("df -lP -B 1G -t ext4 -t xfs"));	

		// first line is the header; columns: Filesystem, 1G-blocks, Used, Available, Capacity, Mounted on
		String[] ss = s.split("\n");
		// Row 0 is the header. Only filesystems with under 500 GB available are judged by
		// percentage. With the default 20% minimum, a Capacity of '85%' becomes 85, which exceeds
		// 100 - 20 = 80 and throws; 80 passes.
		for (int i = 1; i < ss.length; i++)
		{
			String[] sss = ss[i].split("\\s+");
			long availableBytesInGB = Long.parseLong(sss[3]);
			if (availableBytesInGB < 500)
			{
				String ps = sss[4];
				ps = ps.substring(0, ps.length() - 1);
				int percent = Integer.parseInt(ps);
				if (percent > (100 - getMinFreeSpacePercent()))
					throw new RuntimeException("Free space too low. More than " + (100 - getMinFreeSpacePercent())
							+ "% used. Available " + availableBytesInGB + " GB. " + ss[i]);
			}
		}
		
		checkDiskSpace(new File("/"));
		
		checkDiskSpace(new File("/tmp"));
		
		checkDiskSpace(new File("/home"));
		
		checkDiskSpace(new File("/opt"));
		
		checkDiskSpace(PCNGConfig.getInstance().getTmpStorageLoc("/"));

		checkDiskSpace(PCNGConfig.getInstance().getFullAudioFilePath("/"));
	}
	
	/**
	 * Applies two tests in turn. The first is an absolute floor of 500*1024*1024 = 524,288,000
	 * bytes. The second is a ratio: for example, 30 GB free of 200 GB is 0.15, below 20/100 = 0.2,
	 * so it throws. getFreeSpace returns 0 for a path that names no partition, so such a path
	 * fails the first test.
	 */
	public static void checkDiskSpace(File folder)
	{
		if (folder.getFreeSpace() < 500*1024*1024)
			throw new RuntimeException("Free space too low. Less than 500MB disk space left in " + folder.getAbsolutePath());
		
		float percentage = 1.0f*folder.getFreeSpace()/folder.getTotalSpace();
		if (percentage < getMinFreeSpacePercent()/100f)
			throw new RuntimeException("Free space too low. Only " + (100*percentage) + "% disk space left (less than " + getMinFreeSpacePercent() + "%) in " + folder.getAbsolutePath());
	}
	
	private static int getMinFreeSpacePercent()
	{
		return PCNGConfig.getInstance().getConfigAsInt("quavibex.minimum.disk.free.space.percentage", 20);
	}
	
	@Override
	public boolean isShouldRunEvenNotMaster()
	{
		return true;
	}

}
