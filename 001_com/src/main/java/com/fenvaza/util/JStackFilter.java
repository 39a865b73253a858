/*
 * Reads jstack output, splits it into thread blocks at blank lines, and prints only the blocks
 * whose thread state and top stack line are not on the ignore lists. While filtering it counts
 * each thread state it sees. At the end it prints the ignored and printed totals and the per-state
 * counts to stderr, in ascending order of count. The ignore lists start with common blocking
 * cases, and the setters can add to them or clear them.
 */
package com.fenvaza.util;

import java.io.InputStreamReader;
import java.io.LineNumberReader;
import java.io.PrintStream;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Set;
import java.util.TreeSet;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class JStackFilter {
	/**
	 * This pattern matches the header of a forced dump, such as "Thread 123: (state = BLOCKED)",
	 * and group 1 captures the state text.
	 */
	private Pattern forcedDumpedPattern = Pattern.compile("Thread .+: \\(state = (.*)\\)");

	//ignored list is not good. This will skip stuff that is worth looking at in some cases.
	private HashSet<String> ignoredStates = new HashSet<String>();
	private HashSet<String> ignoredCalls = new HashSet<String>();

	// state and its count
	private HashMap<String, Long> states2Count = new HashMap<String, Long>();
	
	public JStackFilter() {
		ignoredStates.add("WAITING");
		
		//Some side location to filter out some valid call chains that are valid as non concurrent related issues
		ignoredCalls.add("java.net.SocketInputStream.socketRead0"); //pass this => this is not a deadlock but blocking
		ignoredCalls.add("socketAccept"); //pass this => this is not a deadlock but blocking
		ignoredCalls.add("java.net.PlainDatagramSocketImpl.receive0"); //pass this => this is not a deadlock but blocking
		ignoredCalls.add("java.lang.UNIXProcess.waitForProcessExit"); //pass this => this is not a deadlock but blocking
		ignoredCalls.add("java.lang.Object.wait"); //pass this
		ignoredCalls.add("java.lang.Thread.sleep");
		ignoredCalls.add("sun.misc.Unsafe.park"); //pass this
	}
	
	public void help() {
		System.err.println("java " + JStackFilter.class.getName() + " <-ignoredStat stat name> <-ignoredCall last_call_name_in_stack> <in> <out>");
		System.err.println();
		System.err.println("Util class to filter jstack output to only show interested stacks.");
		System.err.println("Some common blocking stats and last call are hard coded already. This should work for most cases.");
		System.err.println("\tDefault ignored stats: " + ignoredStates);
		System.err.println("\tDefault ignored last calls: " + ignoredCalls);
		System.err.println();
		System.err.println("Examples:");		
		System.err.println("Example: jstack <pid>   | java " + JStackFilter.class.getName());
		System.err.println("Example: cat jstack.txt | java " + JStackFilter.class.getName());

		System.exit(1);
	}
	
	public static void main(String[] args) throws Exception {
		JStackFilter filter = new JStackFilter();
		
		// Options are applied to filter first. Any arguments left over are the input and output
		// names, and "-" is passed on to CommandLineUtil when a name is not given.
		args = CommandLineParameter.parseParam2Obj(args, new Object[] {filter});
		
		String in = "-";
		if (args.length > 0) in = args[0];
		
		String out = "-";
		if (args.length > 1) out = args[1];
		
		if (args == null || args.length == 0) {
			args = new String[] {"-"};
		}
		
		ArrayList<String> lines = new ArrayList<String>();
		
		LineNumberReader lnr = new LineNumberReader(new InputStreamReader(CommandLineUtil.open4Read(in)));
		String line;
		PrintStream ps = new PrintStream(CommandLineUtil.open4Write(out));
		int ignoredStacks = 0;
		int matchedStacks = 0;
		while ((line = lnr.readLine()) != null) {
			// A block is examined only when a blank line closes it, and blocks of two lines or
			// fewer are dropped without being counted.
			if (line.length() == 0) {
				if (lines.size() > 2) {
					if (filter.process(lines)) {
						matchedStacks++;
						
						for (String s : lines) {
							ps.println(s);
						}
					}
					else {
						ignoredStacks++;
					}
				}
				
				lines.clear();
			}
			else {
				lines.add(line);
			}
		}
		
		System.err.println("Ignored stacks: " + ignoredStacks + ". Printed stacks: " + matchedStacks);		
		System.err.println("State counts:");
		for (String state : filter.getSortedStates()) {
			
			Long c = filter.states2Count.get(state);
			String msg = state + ":\t" + c;
			
			// The extra hint is added only when more than 10 threads are BLOCKED.
			if (c > 10 && "BLOCKED".equals(state)) {
				msg += "\t\t(GC stoped the thread? See comment in constructor of JStackFilter)";
			}
			
			System.err.println(msg);
		}
	}
	
	private Set<String> getSortedStates() {
		// The comparator sorts by ascending count and never returns 0, so states with equal counts
		// are all kept instead of being merged.
		TreeSet<String> ts = new TreeSet<String>(new Comparator<String>() {
			@Override
			public int compare(String o1, String o2) {
				Long l1 = states2Count.get(o1);
				Long l2 = states2Count.get(o2);
				
				if (l1 < l2) {
					return -1;
				}
				else {
					return 1;
				}
			}
		});
		
		ts.addAll(states2Count.keySet());
		
		return ts;
	}

	/**
	 * The state comes either from a forced-dump header or from the third whitespace token of the
	 * second line. For "\tjava.lang.Thread.State: BLOCKED (on object monitor)", the split gives
	 * "", "java.lang.Thread.State:", "BLOCKED", so index 2 is the state. lines must hold at least
	 * three entries, which main ensures.
	 */
	public boolean process(ArrayList<String> lines) throws Exception {
		boolean isForcedDumped = false;
		
		String state;
		Matcher m = forcedDumpedPattern.matcher(lines.get(0));
		if (m.matches()) {
			state = m.group(1);
			isForcedDumped = true;
		}
		else {
			state = lines.get(1).split("\\s+")[2];
		}
		
		Long c = states2Count.get(state);
		if (c == null) {
			c = 0L;
		}
		states2Count.put(state, c + 1);		
		
		// The match is a substring test, so the default "WAITING" also drops "TIMED_WAITING".
		for (String s : ignoredStates) {
			if (state.contains(s)) {
				return false;
			}
		}
			
		String lastCall;
		if (isForcedDumped) {
			lastCall = lines.get(1);
		}
		else {
			lastCall = lines.get(2);
		}
		
		for (String s : ignoredCalls) {
			if (lastCall.contains(s)) {
				return false;
			}
		}
		
		return true;
	}
	
	/**
	 * This adds to the defaults rather than replacing them, so call clearIgnoredStats first to use
	 * only your own states.
	 */
	public void setIgnoredStat(String s) {
		ignoredStates.add(s);
	}
	
	public void setIgnoredCall(String s) {
		ignoredCalls.add(s);
	}	
		
	public void clearIgnoredStats() {
		ignoredStates.clear();
	}
	
	public void clearIgnoredCalls() {
		ignoredCalls.clear();
	}
}
