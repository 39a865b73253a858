/*
 * Queues administrator alerts and sends them as one digest email instead of one email per alert.
 * sendSysAdminEmail drops text that the LogFileWatcher ignores. Otherwise it merges the alert into
 * a recent queued entry with the same key or the same content, or appends a new entry.
 * clearAccumulation flushes the queue, either at once when the entry just added can't be
 * accumulated, or from a five-minute checker that the constructor registers with
 * DisasterRecoveryAgent. This object's monitor guards the queue; a flush swaps in an empty list
 * under the lock, then builds and sends the digest outside it.
 */
package com.fenvaza.util;

import com.fenvaza.businessobjects.Mail;
import com.fenvaza.util.os.CommandRunnerUtil;

import java.util.ArrayList;

import org.apache.log4j.Logger;

public class DisasterUtil {
	private final static Logger logger = Logger.getLogger(DisasterUtil.class);
	public static final String NONE_ACCUMULATE_MSG = "No-Accumulation: "; 
	/**
	 * Its constructor registers the flush checker, so registration happens when DisasterUtil is
	 * first initialized.
	 */
	private static final DisasterUtil instance = new DisasterUtil();

    /**
     * Without a key, entries merge only when their content is equal.
     */
    public static void sendSysAdminEmail(String subject, String content) {
    	sendSysAdminEmail(subject, content, null);
    }
    
	public static void sendSysAdminEmail(String subject, String content, String msgKey) {
		AccumulatedContent ac = instance.addSysAdminEmail(subject, content, msgKey);
		// The flush runs on the caller's thread, outside the queue lock.
		if(ac != null && !ac.isAccumulateable()){
			instance.clearAccumulation();
		}
	}

	private synchronized AccumulatedContent addSysAdminEmail(String subject, String content, String msgKey) {
		// A null return means the alert was ignored, and nothing is queued or sent.
		if(watcher.isIgnoredContent(subject, null)) return null;
		if(watcher.isIgnoredContent(content, null)) return null;
		ArrayList<AccumulatedContent> list = this.list;
		if(list.size() > 0) {
			// look back from the newest entry for one to merge into
			for(int i=0;i< list.size(); i++) {
				AccumulatedContent last = list.get(list.size() - 1-i);
				// The newest 11 entries are always compared; older ones are compared only while
				// they are at most 10 minutes old. For example, a 12th-newest entry that is 15
				// minutes old ends the search.
				if(i > 10) {
					long diff = System.currentTimeMillis() - last.date.getTime();
					if(diff > 10 * 60 * 1000L) break;
				}
				// A matching key wins even when the content differs, and the entry keeps its first
				// content.
				if(last.msgKey != null && last.msgKey.equals(msgKey)) {
					last.increase();
					return last;
				}				
				if(last.content != null && last.content.equals(content)) {
					// Different subjects with equal content are joined by newlines, and the whole
					// joined text is what later subjects are compared against.
					if(!last.subject.equals(subject))
						last.subject += "\n" + subject;
					last.increase();
					return last;
				}
			}
		}
		AccumulatedContent ac = new AccumulatedContent(subject, content, msgKey);
		list.add(ac);
		return ac;
	}
	
	/**
	 * Bypasses the queue. Recipients come from quavibex.urgent.support.email, with a fixed
	 * fallback address when that list is empty.
	 */
	public static void immediateSendSysAdminEmail(String subject, String content) {
		PCNGUtil.warn("Sending admin message: " + subject + "\n" + content);
		Mail m = new Mail("no_track");
		m.setAsPlainText();
		m.setSubject(subject);
		m.setContent(content);
		m.setFrom("support@alerts.example");
		for(String addr:PCNGConfig.getInstance().getConfigAsList("quavibex.urgent.support.email")) {
			m.addTo(addr);
		}
		if(m.getTo().size() == 0)
			m.addTo("critical@alerts.example");
		EmailService.getInstance().sendMail(m);
	}

	private DisasterUtil() {
		this.watcher = new LogFileWatcher(); 
		// Checks every 5 minutes and flushes when the queue exceeds
		// quavibex.send.accumulated.admin.msg.max (default 1000), or when any entry can't be
		// accumulated or is older than the age limit (default 180 minutes, 10800000 ms).
		DisasterRecoveryAgent.getInstance().add(new DisasterRecoveryAgent.PeriodicChecker() {
			@Override
			public long getCallInterval() {
				return 5 * 60 * 1000;
			}
			
			@Override
			public String check() throws Exception {
				boolean doClear = false;
				synchronized(DisasterUtil.this) {
				if(list.size() > PCNGConfig.getInstance().getConfigAsInt("quavibex.send.accumulated.admin.msg.max", 1000))
					doClear = true;
				else {
					long now = System.currentTimeMillis();
					long maxAccumTime = (long) (PCNGConfig.getInstance().getConfigAsFloat("quavibex.send.accumulated.admin.msg.in.min", 180) * 60 * 1000); 
					
					for(int i=0;i<list.size();i++) {
						AccumulatedContent ac = list.get(i);
						if(!ac.isAccumulateable() || (now - ac.date.getTime() > maxAccumTime)) {
							doClear = true;
							break;
						}
					}
				}
				}
				// clearAccumulation takes the lock itself, so it is called after leaving the
				// synchronized block.
				if(doClear)
					clearAccumulation();
				return null;
			}
			
			@Override
			public boolean isShouldRunEvenNotMaster() {
				return true;
			}
		});
	}
	
	private LogFileWatcher watcher;
	private ArrayList<AccumulatedContent> list = new ArrayList<AccumulatedContent>();

	private void clearAccumulation() {
		try {
			// Reloads the watcher's customizations before each flush; if that fails, the error is
			// printed and the flush continues.
			watcher.readCustomizations();
		} catch(Exception ex) {
			ex.printStackTrace();
		}
		ArrayList<AccumulatedContent> copy;
		synchronized(this) {
			// An empty queue sends nothing.
			if(list.size() == 0) return;
			copy = list;
			list = new ArrayList<AccumulatedContent>();
		}

		StringBuffer subject = new StringBuffer("Accumulated on " + PCNGUtil.getHostName() + ": ");
		StringBuffer content = new StringBuffer();
		String prevSub = null;
		int prevSubCount = 0;
		String prevContent = null;
		int prevContentCount= 0;
		
		// The subject grows until it reaches 200 characters; after that, each further entry adds
		// only " ... ". Consecutive equal subjects are counted, so A, A, B gives "A -  (2 times);
		// | \nB - ".
		int maxSubjectLen = 200;
		for(AccumulatedContent ac: copy) {
			if(subject.length() < maxSubjectLen) {
				if(ac.subject.equals(prevSub)){
					prevSubCount++;
				} else {
					if(prevSubCount > 1) {
						subject.append(" (").append(prevSubCount).append(" times); | \n");
					}
					prevSubCount=1;
					prevSub = ac.subject;
					if(ac.subject.length() > maxSubjectLen)
						subject.append(ac.subject.subSequence(0, maxSubjectLen)).append(" ... ");
					else
						subject.append(ac.subject);
					subject.append(" - ");
				}
			} else {
				subject.append(" ... ");
			}

			if(StringUtil.getInstance().equals(ac.content, prevContent)){
				// Adds ac.count rather than 1, so an entry merged three times counts as 3.
				prevContentCount += ac.count;
			} else {
				if(prevContentCount > 1) {
					content.append(" (").append(prevContentCount).append(" times); | \n");
				}
				prevContentCount = ac.count;
				prevContent = ac.content;
				content.append("\n\n______ " + ac.date + " ______\n\n");
				content.append(ac.subject).append("\n");
				content.append(ac.content);
			}
			
			ac.subject = null;
			ac.content = null;
			ac.date = null;
		}
		if(prevSubCount > 1)
			subject.append(" (").append(prevSubCount).append(" times); | ");
		// Uses > 0, unlike the subject, so the last content always shows its count, even when it
		// is 1.
		if(prevContentCount > 0)
			content.append(" (").append(prevContentCount).append(" times); | ");
		
		content.append("\n\n\nFrom ").append(CommandRunnerUtil.getJVMId());
		// When quavibex.enable.disater.emails is false, the digest is dropped.
		if(PCNGConfig.getInstance().getConfigAsBoolean("quavibex.enable.disater.emails", true))
			immediateSendSysAdminEmail(subject.toString(), content.toString());
	}
    /**
     * Either condition on its own is enough to report a secondary backup site.
     */
    public static boolean isSecondaryDiasterBackupSite(){
        if(!PCNGConfig.getInstance().getConfigAsBoolean("quavibex.new.registration.allowed", true)
                        || PCNGConfig.getInstance().getConfig("quavibex.diaster.site.id") != null) {
            return true;
        } else
            return false;
    }
}
