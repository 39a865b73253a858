package com.fenvaza.util;

import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

/*
 * Usage: track long running threads and report them when they run too long (minStuckTimeInMS)
 * Normal pattern: create one copy, use track to track every thread, in web application scope
 * */
	
public class StuckThreadWatcher {
    private long minStuckTimeInMS;
    private int criticalFactor;
    /**
     * Maps each tracked thread to the start time of its outermost track call. Only track adds or
     * removes entries, and always for the calling thread.
     */
    private Map<Thread,Long> trackingThreads = Collections.synchronizedMap(new HashMap<Thread, Long>());
    
    public StuckThreadWatcher(long minStuckTimeInMS) {
        this(minStuckTimeInMS, 0);
    }
    
    /**
     * A criticalFactor of 0 or less disables CRITICAL marking. Each instance registers its own
     * periodic check, which asks to run even when not master.
     */
    public StuckThreadWatcher(long minStuckTimeInMS, int criticalFactor) {
        this.minStuckTimeInMS = minStuckTimeInMS;
        this.criticalFactor = criticalFactor;
        
        DisasterRecoveryAgent.getInstance().add(new DisasterRecoveryAgent.PeriodicChecker() {                
            @Override
            public boolean isShouldRunEvenNotMaster() {
                return true;
            }            
            @Override
            public long getCallInterval() {
                // Reads the field on every call rather than a value captured at construction.
                return StuckThreadWatcher.this.minStuckTimeInMS;
            }            
            @Override
            public String check() throws Exception {
                docheck();
                return null;
            }
        });
    }
    
    private void docheck() throws Exception {
        Set<Thread> ss;
        try {
            // Orders threads by start time, oldest first. The comparator never returns 0, so the
            // TreeSet drops no thread as a duplicate. A thread already gone from the map sorts
            // last.
            ss = new TreeSet<Thread>(new Comparator<Thread>() {           
                @Override
                public int compare(Thread o1, Thread o2) {
                    Long l1 = trackingThreads.get(o1);
                    Long l2 = trackingThreads.get(o2);
                    if (l1 == null) return 1;
                    if (l2 == null) return -1;
                    if (l1 < l2) return -1;
                    return 1;
                }
            });               
            // Iterating a synchronizedMap key set needs a manual lock on the map, and addAll
            // iterates.
            synchronized(trackingThreads) {  
                ss.addAll(trackingThreads.keySet());                    
            }
        } catch (Exception e) {
            e.printStackTrace();
            return;
        }
                
        HashMap<String, String> content2Subject = new HashMap<String, String>();
        long now = System.currentTimeMillis();
        int longRunningCount = 0;
        boolean hasCriticalError = false;
        for (Thread t : ss) {                    
            // Read again because the thread may have finished since the snapshot.
            Long startedAt = trackingThreads.get(t);
            if (startedAt != null) {
                long age = now - startedAt;
                if (age > minStuckTimeInMS) {
                    longRunningCount ++;
                    String subject = "Long running thread: " + t.getName() + ". Running since " + new Date(startedAt) + "(" + TimeDisplayUtil.toLengthString4Debug(age) + ", more than " + TimeDisplayUtil.toLengthString(minStuckTimeInMS) + ")";                    
                    if (criticalFactor > 0)  {
                        // For example, minStuckTimeInMS 60000 and criticalFactor 3 give 180000 ms,
                        // or 540000 ms during sleepy time.
                        long criticalStuckTime = minStuckTimeInMS * criticalFactor;
                        if (MiscUtil.isSleepyTime()) { //make it even longer for sleepy time
                            criticalStuckTime *= criticalFactor;
                        }
                        
                        if (age > criticalStuckTime) {
                            subject = "CRITICAL ERRORS: " + subject;
                            hasCriticalError = true;
                        }
                    }
                    String content = "Thread state: " + t.getState() + ", Stack: \n" + PCNGUtil.getPrintableStackTraceOnly(t.getStackTrace());
                    // Threads with the same state and stack share one entry, so the email lists
                    // their subjects together above a single stack.
                    String existingSubject = content2Subject.get(content);
                    if (existingSubject == null) {
                        existingSubject = subject;
                    } else {
                        existingSubject += "\n" + subject;
                    }
                    content2Subject.put(content, existingSubject);
                }
            }
        }
        
        if (content2Subject.size() > 0) {
            String subject = "There are " + longRunningCount+  " long running threads";
            if (hasCriticalError) {
                subject = "CRITICAL ERRORS: " + subject;
            }
            StringBuilder sb = new StringBuilder();
            for (String content : content2Subject.keySet()) {
                sb.append(content2Subject.get(content)).append("\n").append(content).append("\n");
            }
                
            //email system admin, because this is overall system level thing
            DisasterUtil.sendSysAdminEmail("No-Accumulation: " + subject, sb.toString());
        }
    }

    /*
     * use this to start track
     * */
    
    public <T> T track(ObjectObtainer<T> task) throws Exception {
        // added marks whether this call owns the entry. A nested call on the same thread leaves
        // the outer start time in place and does not remove it.
        boolean added = false;
        if (! trackingThreads.containsKey(Thread.currentThread())) { //to avoid nested tracking. we might be tracking a number like 5 seconds which might not mean 5 seconds, but rather 20 seconds because of a paret call's tracking (thread reuse is a normal thing). If it is by chance oer the time limit, no big deal, it will be detected by a tracking thread scheduled by a parent watch. It won't be 5 second, but it is ok.
            synchronized (trackingThreads) {
                trackingThreads.put(Thread.currentThread(), System.currentTimeMillis());
                added = true;
            }
        }
        try {
            return task.obtain();
        } finally { 
            // Runs even when the task throws, so a finished thread is never reported as stuck.
            if (added) {
                synchronized (trackingThreads) {                   
                    trackingThreads.remove(Thread.currentThread());
                }       
            }
        }
    }


    public int getCriticalFactor() {
        return criticalFactor;
    }


    public long getMinStuckTimeInMS() {
        return minStuckTimeInMS;
    }


    public void setMinStuckTimeInMS(long minStuckTimeInMS) {
        this.minStuckTimeInMS = minStuckTimeInMS;
    }


    public void setCriticalFactor(int criticalFactor) {
        this.criticalFactor = criticalFactor;
    }
 
}
