/*
 * Checks text files for lines with trailing, and optionally leading, whitespace and prints a
 * report for each such line. main lets command-line options set the two flags, checks every
 * remaining argument as a file with reports on standard error, and exits with status 1 if any file
 * had a problem.
 */
package com.fenvaza.util;

import com.fenvaza.util.closers.CloseHelper;

import java.io.File;
import java.io.FileReader;
import java.io.LineNumberReader;
import java.io.PrintStream;

public class WhiteSpaceVerifier {
	private boolean checkLeading = false;
	/**
	 * Trailing whitespace is checked by default; leading whitespace only when enabled.
	 */
	private boolean checkTrailing = true;
	/** Check incoming text file to make sure, no leading or trailing spaces exist.
	 * If problematic characters exist, exit with 1; else 0
	 * 
	 * @param args
	 */
	public static void main(String[] args) throws Exception{
		WhiteSpaceVerifier checker = new WhiteSpaceVerifier();
		args = CommandLineParameter.parseParam2Obj(args, checker);
		
		boolean problem = false;
		if(args!=null && args.length>0) {
			for(String s : args) {
				if(checker.findProblems(new File(s), System.err)) {
					problem = true;
				}
			}
		}
		
		if(problem) {
			System.exit(1);
		}
	}
	
	/**Return detected problems; if problem is detected, log to logger
	 * 
	 * @param f
	 * @param logger
	 * @return
	 * @throws Exception
	 */
	public boolean findProblems(File f, PrintStream logger) throws Exception {
		boolean detectedProblem = false;
		
		CloseHelper closer = new CloseHelper();
		try {
			LineNumberReader lnr = closer.add2(new LineNumberReader(closer.add2(new FileReader(f))));
			String line = null;
			while((line=lnr.readLine())!=null) {
				// Empty lines are skipped. The trailing check runs on text already stripped of
				// leading whitespace, and one line can report both, as in "/data/a.txt:3: has
				// leading and trailing spaces".
				if(!StringUtil.getInstance().isEmpty(line)) {
					line = line.replace("\n", "").replace("\r", "");
					
					String s = line;
					String msg = "";
					if(checkLeading) {
						String s1 = s.replaceAll("^\\s+", "");
						if(!s1.equals(s)) {
							msg += "leading";
						}
						s = s1;
					}
					if(checkTrailing) {
						String s1 = s.replaceAll("\\s+$", "");
						if(!s1.equals(s)) {
							if(msg.length()>0) {
								msg += " and ";
							}
							msg += "trailing";
						}
						s = s1;
					}
					if(msg.length()>0) {
						detectedProblem = true;
						msg = f.getAbsolutePath()+":"+lnr.getLineNumber()+": has "+msg+" spaces";
						logger.println(msg);
					}
				}
			}
		}finally {
			// Both readers were registered with the closer, so they are closed even when reading
			// throws.
			closer.close();
		}
		return detectedProblem;
	}

	public boolean isCheckLeading() {
		return checkLeading;
	}

	public void setCheckLeading(boolean checkLeading) {
		this.checkLeading = checkLeading;
	}

	public boolean isCheckTrailing() {
		return checkTrailing;
	}

	public void setCheckTrailing(boolean checkTrailing) {
		this.checkTrailing = checkTrailing;
	}
}
