/*
 * Throttles retries after failures. track() stamps each incident into a bounded, oldest-first
 * history, and canTryNow() allows an attempt only when both the newest incident and the last
 * allowed attempt are older than the retry interval. Both public methods are synchronized and trim
 * the history before deciding, so the count cap and the age cap are applied first.
 */
package com.fenvaza.util;

import java.util.ArrayList;
import java.util.List;

public class StatsTracker {
    private List<Long> history = new ArrayList<Long>(); //from old to new time of occurance
    /**
     * Time of the last allowed attempt. track() also sets it, so a new incident pushes the next
     * retry a full interval past now. Once the history empties it falls back to 0.
     */
    private long lastRetryTime = 0;
    
    
    private int maxTrackedPoints = 100;
    private long maxTrackedTime = 6 * 60 * 60 * 1000L; //6 hours
    private long retryIfHappenedBeforeTime = 30 * 60 * 1000; //30 minutes
    
    public synchronized void track() {
        long now = System.currentTimeMillis();
        history.add(now);
        lastRetryTime = now; //just to make sure we just don't sleep but not occur
        this.maintainHistory();
    }
    

    private void maintainHistory() {
        long deleteIfOlder = System.currentTimeMillis() - this.maxTrackedTime;
        while (history.size() > 0) {
            boolean remove = false;
            // The count cap is checked before age, so an over-full history loses its oldest
            // entries even when they are recent.
            if (history.size() > this.maxTrackedPoints) {
                remove = true;
            } else {
                Long incidentTime = history.get(0);
                if (incidentTime != null && incidentTime < deleteIfOlder) {
                    remove = true;
                }
            }            
            if (remove == false) {
                break;
            } else {
                history.remove(0);    
            }
        }
        // Only the front of the list is checked, which works because track() appends in time order
        // and the oldest entry is always first.
        if (history.size() == 0) { //set base to 0 so that the first fail within retry interval will have a chance to retry.
            lastRetryTime = 0;
        }
    }
    
    /**
     * Example with a 30 minute interval and one incident at t=0: t=20 min gives false; t=31 gives
     * true and lastRetryTime becomes 31; t=45 gives false; t=62 gives true again if nothing new
     * was tracked. An empty history always yields true.
     */
    public synchronized boolean canTryNow() {
        this.maintainHistory();
        long now = System.currentTimeMillis();
        if (history.size() > 0) {
            long youngestAge = now - history.get(history.size() - 1);
            if (youngestAge > retryIfHappenedBeforeTime) {
                if (now - lastRetryTime > retryIfHappenedBeforeTime) {
                    lastRetryTime = now;
                    return true;
                }
            }            
            return false;
        }
        return true;
    }
    
    
    public int getMaxTrackedPoints() {
        return maxTrackedPoints;
    }
    /**
     * The setters return this for chaining, and new limits take effect at the next trim.
     */
    public StatsTracker setMaxTrackedPoints(int maxTrackedPoints) {
        this.maxTrackedPoints = maxTrackedPoints;
        return this;
    }    
    public long getMaxTrackedTime() {
        return maxTrackedTime;
    }
    public StatsTracker setMaxTrackedTime(long maxTrackedTime) {
        this.maxTrackedTime = maxTrackedTime;
        return this;
    }
    public long getRetryIfHappenedBeforeTime() {
        return retryIfHappenedBeforeTime;
    }
    public StatsTracker setRetryIfHappenedBeforeTime(long retryIfHappenedBeforeTime) {
        this.retryIfHappenedBeforeTime = retryIfHappenedBeforeTime;
        return this;
    }

    
}
