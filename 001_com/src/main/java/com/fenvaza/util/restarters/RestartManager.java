package com.fenvaza.util.restarters;

import com.fenvaza.util.StringUtil;

import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

import org.apache.log4j.Logger;

/**
 * This is used to track whenever we need to restart.
 * When we try to restart, we need to do intelligent steps to ensure no 'hint'
 * and other stuff that may be stuck for hours to days will be stuck.
 * <p/>
 * To use this in other components, simply call RestartManager.getInstance().add(new RestartChecker(){
 * //main work ot be called from getNonRestartableReason.
 * });
 */
public class RestartManager {
    private static final Logger logger = Logger.getLogger(RestartManager.class);

    private static final RestartManager instance = new RestartManager();

    /**
     * Set semantics: adding the same checker twice registers it once.
     */
    private HashSet<RestartChecker> checkers = new HashSet<RestartChecker>();
    /**
     * Job names are a set, so adding a name twice and removing it once clears it.
     */
    private Set<String> runningJobs = Collections.synchronizedSet(new HashSet<String>());

    private boolean restartRequested;

    public static RestartManager getInstance() {
        return instance;
    }

    private RestartManager() {
    }

    /**
     * Registry this to receive checks just in cases
     */
    public synchronized void add(RestartChecker c) {
        checkers.add(c);
    }

    /**
     * This is the fall back where we don't register all restart checkers but simply keep the jobs that are running here. e.g. once they done, do .remove();
     */
    public void add(String runningJob) {
        runningJobs.add(runningJob);
    }

    public void remove(String runningJob) {
        runningJobs.remove(runningJob);
    }

    public synchronized String prepare4Restart() throws Exception {
        logger.debug("Preparing for restart. Notifying all " + checkers.size() + " checkers...");
        //from now on, everyone will start to rush and complete their works before the restart thing will be launched
        this.restartRequested = true;
        for (RestartChecker rc : checkers) {
            rc.prepare4Restart();
        }
        logger.debug("Checking if all checkers are ready now...");
        // Listeners get onEverythingReady2Restart only when no checker objects and no named job
        // runs. Otherwise the combined reason is returned and the caller may try again.
        String noRestartReason = peekNoneRestartReason();
        if (noRestartReason == null) {
            logger.debug("Good, everyone is ready.");
            for (RestartChecker rc : checkers) {
                rc.onEverythingReady2Restart();
            }

            return null;
        }

        return noRestartReason;
    }

    public synchronized String peekNoneRestartReason() throws Exception {
        StringBuffer sb = new StringBuffer();
        //check if there are still any checker saying NO
        for (RestartChecker rc : checkers) {
            String reason = rc.getNonRestartableReason();
            // Reasons that isEmpty accepts count as ready. Every objecting checker is added, one
            // per line.
            if (!StringUtil.getInstance().isEmpty(reason)) {
                sb.append(rc.getName()).append("(" + rc.getClass().getName() + ")").append(": ").append(reason).append("\n");
                logger.warn("Unable ot restart, " + rc.getName() + " says it's still not ready for restart yet: " + reason);
            }
        }
        if (this.runningJobs.size() > 0) {
            sb.append("Still running ");
            // Names end with a trailing comma, e.g. "Still running a,b,".
            for (String s : this.runningJobs.toArray(new String[0]))
                sb.append(s).append(",");
        }
        // An empty buffer is turned into null, meaning clear to restart.
        if (sb.length() == 0)
            sb = null;
        return sb == null ? null : sb.toString();
    }

    public boolean isRestartRequested() {
        return restartRequested;
    }
}
