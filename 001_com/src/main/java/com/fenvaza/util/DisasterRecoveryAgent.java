/*
 * Runs one background loop that schedules registered periodic checkers and health checkers,
 * reports problems to the system administrator through DisasterUtil, and keeps a disaster-mode
 * flag. run() sleeps until the earliest due checker, then _checkServers runs each checker whose
 * interval has passed and that the optional DecisionMaker allows, and records when it last ran.
 * The constructor registers one checker that calls checkHealthProviders, which runs every
 * HealthChecker, collects their reports into a map of SystemIssueTracking keyed by public message
 * and passes that map to each issue listener. Both passes concatenate problem text and set
 * inDisasterMode from it. The checker sets are plain HashSets shared by callers and the loop
 * thread; a ConcurrentModificationException during a pass is logged and ends that pass.
 */
package com.fenvaza.util;

import com.fenvaza.businessobjects.SystemIssueTracking;
import com.fenvaza.util.drCheckers.HealthChecker;
import com.fenvaza.util.drCheckers.HealthInfoReceiver;
import com.fenvaza.util.drCheckers.NotificationLevel;
import com.fenvaza.web.util.HttpURLBuilder;

import java.io.IOException;
import java.util.ConcurrentModificationException;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

import org.apache.commons.httpclient.HttpClient;
import org.apache.commons.httpclient.HttpException;
import org.apache.commons.httpclient.methods.GetMethod;
import org.apache.log4j.Logger;

public class DisasterRecoveryAgent {
	private final static Logger logger = Logger.getLogger(DisasterRecoveryAgent.class);

  public final static String PCNG_ALIVE_CONTENT = "pcng.02144";

	/**
	 * Pairs a PeriodicChecker with the time it last ran. lastRun starts at construction, so a new
	 * checker first runs one full interval after it is added. A checker whose interval is zero or
	 * less runs on every pass.
	 */
	private static class CheckerAndLastRun {
		PeriodicChecker c;
		
		/**
		 * Updated only when the checker was actually invoked, whether it succeeded or threw.
		 */
		long lastRun = System.currentTimeMillis();

		public CheckerAndLastRun(PeriodicChecker c) {
			this.c = c;
		}
		public long getCallInterval() {
			return c.getCallInterval(); 
		}
	}
	/**
	 * Thrown by a checker to report a warning rather than a crash: both passes append only its
	 * message, with no stack trace, to the problem text, and they mark the pass for an admin
	 * email. The accumulator must not be null, because its toString() becomes the exception
	 * message.
	 */
	public static class StatusCheckWarningException extends RuntimeException {
		private static final long serialVersionUID = 1L;
		private long errorCount, veryCriticalCount, lessCriticalCount, prevScanEndTime;
		private ErrorMessageAccumulator errors;

		public StatusCheckWarningException(long errorCount, long veryCriticalCount, long lessCriticalCount,
						ErrorMessageAccumulator message, long prevScanEndTime) {
			super(message.toString());
			this.errorCount = errorCount;
			this.veryCriticalCount = veryCriticalCount;
			this.lessCriticalCount = lessCriticalCount;
			this.prevScanEndTime = prevScanEndTime;
			this.errors = message;
		}
		public long getErrorCount() {
			return errorCount;
		}
		public long getVeryCriticalCount() {
			return veryCriticalCount;
		}
		public long getPrevScanEndTime() {
			return prevScanEndTime;
		}
		public ErrorMessageAccumulator getErrors() {
			return errors;
		}
		public long getLessCriticalCount() {
			return lessCriticalCount;
		}
	}

	private HttpClient httpclient = new HttpClient();

	private Long lastTsOfWarning;
	private Long tsWhenBecameMainSite = null;
	/**
	 * Set at the end of each health pass and each checker pass, from whether any problem text was
	 * gathered. While it is true, run() uses 10 minutes instead of dr.plan.interval as the longest
	 * sleep.
	 */
	private boolean inDisasterMode;

	/**
	 * Wrappers use identity equality, so adding the same checker twice gives two entries, and
	 * remove(PeriodicChecker) drops both.
	 */
	private HashSet<CheckerAndLastRun> checkers = new HashSet<CheckerAndLastRun>();
	private HashSet<HealthChecker> healthCheckers = new HashSet<HealthChecker>();
	/**
	 * Each listener gets the issue map after every health pass, even when the map is empty, unless
	 * the pass was interrupted.
	 */
	private HashSet<CallBack_WithException<Map<String, SystemIssueTracking>>> issueListeners = 
							new HashSet<CallBack_WithException<Map<String,SystemIssueTracking>>>();
	/**
	 * Kept out of checkers, so it runs only when getPCNGALiveMsg is called.
	 */
	private PeriodicChecker pcngAliveChecker;
	/**
	 * When null, shouldPerform lets every monitor run.
	 */
	private DecisionMaker<DisasterMonitor> doDisaterCheckDecision;
	
	/**
	 * Registers the built-in health checker. It reads its interval from
	 * dr.health.check.interval.in.min on every call (default 1 minute, 60000 ms) and asks to run
	 * even on a non-master node.
	 */
	private DisasterRecoveryAgent() {
		add(new PeriodicChecker() {
			@Override
			public long getCallInterval() {
				return (long) (PCNGConfig.getInstance().getConfigAsFloat("dr.health.check.interval.in.min", 1) * 60 * 1000);
			}
			
			@Override
			public String check() throws Exception {
				checkHealthProviders();
				// Returns null so the checker pass adds no message of its own;
				// checkHealthProviders reports its problems itself.
				return null;
			}
			
			@Override
			public boolean isShouldRunEvenNotMaster() {
				return true;
			}
		});
	}

	public void remove(PeriodicChecker c) {
		// The set holds wrappers, so the wrapper of c is removed.
		checkers.removeIf(cl -> cl.c == c);
	}
	public void remove(HealthChecker c) {
		healthCheckers.remove(c);
	}

	/**
	 * Adding the same listener instance again has no effect.
	 */
	public void add(CallBack_WithException<Map<String, SystemIssueTracking>> l) {
		issueListeners.add(l);
	}

	/**
	 * Returns c so the caller can keep it for a later remove.
	 */
	public PeriodicChecker add(PeriodicChecker c) {
		checkers.add(new CheckerAndLastRun(c));
		return c;
	}
	public HealthChecker addHealthChecker(HealthChecker c) {
		healthCheckers.add(c);
		return c;
	}

	public boolean isMainSite() {
		return tsWhenBecameMainSite != null;
	}

	private boolean shouldPerform(DisasterMonitor c) throws Exception {
		if(doDisaterCheckDecision != null) 
			return doDisaterCheckDecision.isShouldPerform(c);
		else
			return true;
	}

	/**
	 * Blocks until the thread is interrupted, so it needs its own thread. Nothing runs when
	 * quavibex.disable.dr.checking is true. The first pass waits
	 * system.monitoring.init.sleep.in.min minutes (default 5, i.e. 300000 ms).
	 */
	public void run() {
		Thread.currentThread().setName("DisasterRecoveryAgent thread");
		if(PCNGConfig.getInstance().getConfigAsBoolean("quavibex.disable.dr.checking", false)) {
			logger.warn("Disater recovery agent is disabled by config");
			return;
		}
		try {
			// An interrupt here ends only the initial wait. Catching the exception clears the
			// interrupt flag, so the loop below still starts.
			Thread.sleep(PCNGConfig.getInstance().getConfigAsInt("system.monitoring.init.sleep.in.min", 5) * 60L * 1000L);
		} catch (InterruptedException e) {}
			// Read once, before the loop starts; it is the longest sleep between passes outside
			// disaster mode.
			long defaultSleepTime = PCNGConfig.getInstance().getConfigAsLong("dr.plan.interval");
		while(!Thread.interrupted()) {
			try {
				long time2Sleep = defaultSleepTime;
				if(inDisasterMode) {
					time2Sleep = 10 * 60 * 1000L; 
				}
				long now = System.currentTimeMillis();
				// sleep only until the next checker is due
				for(CheckerAndLastRun c: checkers) {
					if(!shouldPerform(c.c)) continue;
					if(c.getCallInterval() <= 0) continue;
					// For example, an interval of 300000 ms with a last run 240000 ms ago gives
					// 60000 ms. A checker that is already overdue gives zero or less, which stops
					// the search and skips the sleep.
					long need2sleep = c.getCallInterval() - (now - c.lastRun);
					if(need2sleep >= time2Sleep)
						continue;
					time2Sleep = need2sleep;
					if(time2Sleep <= 0)
							break;
				}

				// The sleep length was measured before this pass, so checkers that are due run at
				// once and the sleep follows.
				checkServers();
				long timeUsed = System.currentTimeMillis() - now;
				if(timeUsed > 2 * 60 * 1000L) {
					logger.warn("Used too much time. Used " + timeUsed + "ms");
				}
				if(time2Sleep > 0)
					Thread.sleep(time2Sleep);
			} catch (InterruptedException ex) {
				return;
			} catch (Throwable t){
				t.printStackTrace();
			}
		}
	}

	/**
	 * Runs one checker pass; run() calls it on every loop.
	 */
	public void checkServers() throws InterruptedException {
		_checkServers();
	}


	/**
	 * problemStat and sendWarnSystemAdmin carry over from one checker to the next in a pass. Each
	 * email sent later in the loop therefore includes the text of earlier checkers. msgKeyStr
	 * starts fresh for each checker and becomes that email's accumulation key in DisasterUtil.
	 */
	private void checkHealthProviders() throws InterruptedException {
		boolean sendWarnSystemAdmin = false;
		String problemStat = "";
		HashMap<String, SystemIssueTracking> issues = new HashMap<String, SystemIssueTracking>();  
		try {
            for (HealthChecker c : healthCheckers) {
                try {
					String msg = null;
                    // Removes duplicate keys within one checker's reports, so each key appears
                    // once in msgKeyStr.
                    HashSet<String> msgKeys = new HashSet<String>();
					StringBuilder msgKeyStr = new StringBuilder();

                    long now = System.currentTimeMillis();
	                try {
	                    if(!shouldPerform(c)) {
	                        continue;
	                    }
	                    final StringBuilder sb = new StringBuilder();
						c.checkSanity(new HealthInfoReceiver() {
	                        @Override
	                        public void receive(MachineNodeType machineNodeType, NotificationLevel level, String publicMsg, String debugMsg, String msgKey)
	                                throws Exception {
	                            if(publicMsg != null) {
	                                // Issues are keyed by public text. If two checkers report the
	                                // same text, they share one entry with the first reporter's
	                                // node type and level.
	                                if(!issues.containsKey(publicMsg)){
	                                    issues.put(publicMsg, new SystemIssueTracking(machineNodeType, level, publicMsg));
	                                }
	                                sb.append(publicMsg).append(" -- ");
	                            }
	                            if(msgKeys.add(msgKey))
	                                msgKeyStr.append(msgKey);
	                            if(debugMsg != null)
	                                sb.append(debugMsg);
	                        }
	                    });
	                    if(sb.length() > 0)
	                        msg = sb.toString();
	                } catch (StatusCheckWarningException cee) {
	                    problemStat += c + ": " + cee.getMessage();
	                    msgKeyStr.append(cee.getMessage());
	                    sendWarnSystemAdmin = true;
	                } catch (InterruptedException ie) {
	                    Thread.currentThread().interrupt();
	                    return;
	                } catch (Throwable e) {
	                    e.printStackTrace();
	                    problemStat += c + " failed to execute: " + PCNGUtil.getPrintableStackTrace(e);
	                    msgKeyStr.append(e.getMessage());
	                    sendWarnSystemAdmin = true;
	                } finally {
	                    // Runs after success or failure. A check taking over 30 seconds adds
	                    // problem text, which counts toward disaster mode, but does not by itself
	                    // request an email.
	                    long usedTime = System.currentTimeMillis() - now;
	                    if(usedTime > 30 * 1000L) {
	                        if(usedTime > 30 * 1000L) {
	                            msgKeyStr.append("HealthProvider " + c + " took too long to check");
	                            problemStat += "HealthProvider " + c + " took " + usedTime + "ms to check";
	                        }
	                    }
	                }

	                if(!StringUtil.getInstance().isEmpty(msg)) {
	                    problemStat += c + " failed: " + msg;
	                    sendWarnSystemAdmin = true;
	                }
	                String ps = checkDRSites();
	                if(ps != null) {
	                    problemStat += ps;
	                    msgKeyStr.append(ps);
	                }
	                // An email is sent only when some checker so far in this pass requested one,
	                // and the email carries all problem text gathered up to this point.
	                if(!StringUtil.getInstance().isEmpty(problemStat) && sendWarnSystemAdmin) {
	                    DisasterUtil.sendSysAdminEmail("Problem detected, check server log for details", problemStat, msgKeyStr.toString());
	                }
				} catch (Exception cme) {
					logger.info("Some exception with checker. " + c, cme);
				}
			}
		} catch (ConcurrentModificationException cme) {
			logger.info("Some concurrent modeification problem. Should be ignoarable.");
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			// Any problem text from this pass means disaster mode. When this runs from the
			// built-in checker, _checkServers adds its own problems to the flag afterwards.
			inDisasterMode = !StringUtil.getInstance().isEmpty(problemStat);
		}

		try {
            // A listener that throws stops the listeners after it for this pass.
            for (CallBack_WithException<Map<String, SystemIssueTracking>> l : issueListeners){
                l.onCallBack(issues);
            }
		} catch(Exception e) {
			e.printStackTrace();
		}
		
		logger.info("Done checking Diastater status.");

	}
	
	private void _checkServers() throws InterruptedException {
	    // Taken once, so every checker's due test in this pass uses the same time.
	    long now = System.currentTimeMillis();
	    boolean ranAny = false;
		boolean sendWarnSystemAdmin = false;
		String problemStat = "";
		HashMap<String, SystemIssueTracking> issues = new HashMap<String, SystemIssueTracking>();  
		try {
			for (CheckerAndLastRun c : checkers) {
				try {
					long callInterval = c.getCallInterval();
					// An interval of zero or less skips the due test, so the checker runs on every
					// pass.
					if(callInterval > 0) {
						long gap = now - c.lastRun;
						if(gap < callInterval)
							continue;
					}
					boolean didCheck = false;
					String msg = null;
					StringBuilder msgKeyStr = new StringBuilder();

					long checkStart = System.currentTimeMillis();
					try {
						PeriodicChecker cc = c.c;
						if(!shouldPerform(cc)) {
							continue;
						}
						// A checker that the decision maker skips keeps its old lastRun and is
						// tested again on the next pass.
						didCheck = true;
						// The first checker run clears the mode; a pass that runs none leaves it.
						if(!ranAny)
							inDisasterMode = false;
						ranAny = true;
						msg = cc.check();
						if(msg != null)
							msgKeyStr.append(msg);
					} catch (StatusCheckWarningException cee) {
						problemStat += c.c + ": " + cee.getMessage();
						msgKeyStr.append(cee.getMessage());
						sendWarnSystemAdmin = true;
					} catch (InterruptedException ie) {
						Thread.currentThread().interrupt();
						return;
					} catch (Throwable e) {
						e.printStackTrace();
						problemStat += c.c + " failed to execute: " + PCNGUtil.getPrintableStackTrace(e);
						msgKeyStr.append(e.getMessage());
						sendWarnSystemAdmin = true;
					} finally {
						long checkEnd = System.currentTimeMillis();
						// The interval counts from the end of the check. For example, a 5-minute
						// checker that takes 40 s becomes due again 5 minutes after it finished.
						if(didCheck)
							c.lastRun = checkEnd;
						long usedTime = checkEnd - checkStart;
						if(usedTime > 30 * 1000L) {
							msgKeyStr.append(c.c + " took too long to check");
							problemStat += c.c + " took " + usedTime + "ms to check";
						}
					}

					if(!StringUtil.getInstance().isEmpty(msg)) {
						problemStat += c.c + " failed: " + msg;
						sendWarnSystemAdmin = true;
					}
					String ps = checkDRSites();
					if(ps != null) {
						problemStat += ps;
						msgKeyStr.append(ps);
					}
					if(!StringUtil.getInstance().isEmpty(problemStat) && sendWarnSystemAdmin) {
						DisasterUtil.sendSysAdminEmail("Problem detected, check server log for details", problemStat, msgKeyStr.toString());
					}
				} catch (Exception cme) {
					logger.info("Some exception with checker. " + c.c, cme);
				}
			}

		} catch (ConcurrentModificationException cme) {
			logger.info("Some concurrent modeification problem. Should be ignoarable.");
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			// The OR keeps a true value set during this pass by checkHealthProviders.
			inDisasterMode |= !StringUtil.getInstance().isEmpty(problemStat);
		}
		logger.info("Done checking Diastater status.");
	}

	private String checkDRSites() throws InterruptedException {
		return null;
	}
	
	private boolean isSiteUp(String url, String content2Match) {
		try {
			GetMethod getMethod = new GetMethod(url);
			this.httpclient.executeMethod(getMethod);
			
			String ss = new String(getMethod.getResponseBody());
			if(content2Match == null) return true;
			return content2Match.equals(ss);
		} catch(Throwable th) {
			th.printStackTrace();
			return false;
		}
	}

	private void setAsMainSite() {
		try {
			updateNameCom();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	private void updateNameCom() throws Exception {
	}

	/**
	 * Returns PCNG_ALIVE_CONTENT when no alive checker is set or it returns nothing. Otherwise it
	 * returns the checker's text, or the message of the exception it threw. The check is bounded
	 * by quavibex.pcng.alive.check.wait.in.min, default 1 minute (60000 ms).
	 */
	public String getPCNGALiveMsg() throws Exception {
		// Any exception from the watched call is logged and its message becomes the result, so a
		// failure is seen as a non-empty alive message.
		if(pcngAliveChecker != null) {
			String s =
            PCNGUtil.wrap4ThreadName(pcngAliveChecker.toString(), new ObjectObtainer<String>() {
				@Override
				public String obtain() throws Exception {
					try {
						return JobRunner.getInstance().executeAndWatch4Time_AbsoluteNoStuck(new Executable_WithReturn<String>() {
							@Override
							public String run() throws Exception {
								return pcngAliveChecker.check();
							}
							@Override
							public String toString() {
								return "non-struck-" + pcngAliveChecker.toString();
							}
						}, PCNGConfig.getInstance().getConfigAsInt("quavibex.pcng.alive.check.wait.in.min", 1) * 60 * 1000L, true);
					} catch(Exception e) {
						e.printStackTrace();
						logger.error(e);
						return e.getMessage();
					}
				}
				
				@Override
				public String toString() {
					return pcngAliveChecker.toString();
				}
			});
			if(!StringUtil.getInstance().isEmpty(s)) return s;
		}
		
		return DisasterRecoveryAgent.PCNG_ALIVE_CONTENT;
	}
	
	private void warnSysAdmin() {
		if((lastTsOfWarning != null) && (System.currentTimeMillis() - lastTsOfWarning) < 20 * 60 * 1000L) return; // don't warn too often
		
		String myIP = PCNGConfig.getInstance().getConfig("network.public.ip");
		List<String> drSites = PCNGConfig.getInstance().getConfigAsList("dr.plan.chain.ip");
		int index = drSites.indexOf(myIP);
		long secondsOfBecomingMainSite = tsWhenBecameMainSite == null?0:(System.currentTimeMillis() - tsWhenBecameMainSite) / 1000;
		
		DisasterUtil.sendSysAdminEmail(PCNGConfig.getInstance().getSiteName() +" is " + "DOWN" + "!!!",
						"Main site is " + "down" + ". I am " + index +" in the queue servers of " + drSites.size() + ". I became main site " + secondsOfBecomingMainSite + " seconds ago. ", "main_site_down");

		for(String urgentSupportPhone: PCNGConfig.getInstance().getConfigAsList(PCNGConfig.getInstance().getSiteName() + ".urgent.support.telephone")) {
			String leadingURL = PCNGConfig.getInstance().getConfig("network.http.prefix")+"/admin/index.do?";
			HttpURLBuilder urlBuilder=new HttpURLBuilder(leadingURL);
			urlBuilder.addParam("action", "playMsg");
			urlBuilder.addParam("telephone", urgentSupportPhone);
			urlBuilder.addParam("msg", "mayday, mayday, mayday, " + PCNGConfig.getInstance().getSiteName() + " main site is " + "down, main site is " + "down" + ". I became main site " + secondsOfBecomingMainSite + " seconds ago. Mayday, mayday. oh, have fun too.");

			logger.debug("requesting meeting reminder with " + urlBuilder + "...");
			GetMethod getter = new GetMethod(urlBuilder.toString());
			try {
				httpclient.executeMethod(getter);
			} catch (HttpException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		lastTsOfWarning = System.currentTimeMillis();
	}
	/**
	 * Created eagerly when the class is initialized, and getInstance returns this one object.
	 */
	private static final DisasterRecoveryAgent instance = new DisasterRecoveryAgent();
	
	public static DisasterRecoveryAgent getInstance() {
		return instance;
	}
	
	public boolean isInDiasterMode() {
		return inDisasterMode;
	}

	/**
	 * Common supertype given to the DecisionMaker, so one rule covers both periodic and health
	 * checkers.
	 */
	public interface DisasterMonitor {
		public boolean isShouldRunEvenNotMaster();
	}
	
	/**
	 * getCallInterval is in milliseconds and is read on every pass, so its value can change
	 * between passes. check returns a failure message or null, and a non-empty result requests an
	 * admin email.
	 */
	public interface PeriodicChecker  extends DisasterMonitor{
		public long getCallInterval();
		public String check() throws Exception;
	}

    public PeriodicChecker getPcngAliveChecker() {
        return pcngAliveChecker;
    }

    public void setPcngAliveChecker(PeriodicChecker pcngAliveChecker) {
        this.pcngAliveChecker = pcngAliveChecker;
    }

    public DecisionMaker<DisasterMonitor> getDoDisaterCheckDecision() {
        return doDisaterCheckDecision;
    }

    /**
     * Can be replaced at any time; the next shouldPerform call uses the new value.
     */
    public void setDoDisaterCheckDecision(DecisionMaker<DisasterMonitor> doDisaterCheckDecision) {
        this.doDisaterCheckDecision = doDisaterCheckDecision;
    }

}
