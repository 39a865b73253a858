package com.fenvaza.util.restarters;

import com.fenvaza.util.CallBack;
import com.fenvaza.util.Executable;
import com.fenvaza.util.ObjectHolder;
import com.fenvaza.util.TimeDisplayUtil;

import org.apache.log4j.Logger;

public interface RestartChecker {
    /**
     * No-op defaults: a null reason means this checker never delays a restart.
     */
    static abstract class AbstractRestartChecker implements RestartChecker {
        public void onEverythingReady2Restart() {
        }

        public void prepare4Restart() {
        }

        public String getNonRestartableReason() throws Exception {
            return null;
        }

        public String getName() {
            return null;
        }
    }

    /**
     * Counts jobs in flight and records when the latest one started or finished. A restart is
     * allowed only once nothing runs and things have been quiet long enough.
     */
    static class TrackLastRunRestartChecker implements RestartChecker {
        private static final Logger logger = Logger.getLogger(TrackLastRunRestartChecker.class);
        private int processingRequestCount;
        private long lastRequestAt;
        private boolean marked4Restart;
        private boolean failIfMarked4Restart = true;

        private String name;
        private long minimumSinceLastRun = 30 * 1000;
        //if the last request is older than this, unfinished requests are ignored.
        private long forceRestartIfLastRequestOlderThanMS;

        public TrackLastRunRestartChecker(String name) {
            this(name, 30 * 1000, true);
        }

        public TrackLastRunRestartChecker(String name, long minimumSinceLastRun, boolean failIfMarked4Restart) {
            super();
            this.name = name;
            this.minimumSinceLastRun = minimumSinceLastRun;
            this.failIfMarked4Restart = failIfMarked4Restart;
        }

        /**
         * Once marked, new jobs are rejected when failIfMarked4Restart is set. The count is
         * lowered in finally, so a throwing job still releases it.
         */
        public void run(Executable job) throws Exception {
            if (failIfMarked4Restart && marked4Restart)
                throw new RestartMarkedException();
            increaseProcessingCount();
            try {
                job.run();
            } finally {
                decreaseProcessingCount();
            }
        }

        /**
         * Each call must be matched by one invocation of the stored callback. Otherwise the count
         * stays above zero and blocks restart until the forced-restart age, if set, passes. The
         * callback is stored before job.run so the job can reach it.
         */
        public void runAsync(Executable job, ObjectHolder<CallBack<Object>> invokeOnFinishReceiver) throws Exception {
            if (failIfMarked4Restart && marked4Restart)
                throw new RestartMarkedException();

            increaseProcessingCount();
            invokeOnFinishReceiver.value = new CallBack<Object>() {
                public void onCallBack(Object src) {
                    decreaseProcessingCount();
                }
            };
            job.run();
        }

        /**
         * lastRequestAt moves on both start and finish, so the age means time since the latest
         * activity of either kind.
         */
        private synchronized void increaseProcessingCount() {
            processingRequestCount++;
            lastRequestAt = System.currentTimeMillis();
        }

        private synchronized void decreaseProcessingCount() {
            processingRequestCount--;
            lastRequestAt = System.currentTimeMillis();
        }


        public void prepare4Restart() {
            marked4Restart = true;
        }


        public synchronized String getNonRestartableReason() throws Exception {
            long age = System.currentTimeMillis() - lastRequestAt;

            // Checked before the running count, so even jobs still counted as running are ignored.
            // Example: limit 600000, last activity 15 minutes ago gives null.
            if (forceRestartIfLastRequestOlderThanMS > 0 && age > forceRestartIfLastRequestOlderThanMS) {
                //requests seem to never finish, ignore the unfinished count.
                logger.error("Ignoring unfinished count of " + processingRequestCount + " for " + name + ", as last request was " + TimeDisplayUtil.toLengthString4Debug(age) + " ago, older than "
                        + TimeDisplayUtil.toLengthString(forceRestartIfLastRequestOlderThanMS));
                return null;
            }

            //if any are still running, we need to let it complete.
            if (processingRequestCount > 0)
                return "Still processing " + processingRequestCount + " requests. " + name;


            // Even with nothing running, a restart waits for a quiet period. Example: minimum
            // 30000, last finish 10000ms ago gives a reason.
            if (age < minimumSinceLastRun) {
                return "Last " + this.name + " was too close. Only " + age + "ms ago (less than " + this.minimumSinceLastRun + "ms).";
            }

            return null;
        }

        public void onEverythingReady2Restart() {
        }


        public String getName() {
            return name;
        }

        public boolean isMarked4Restart() {
            return marked4Restart;
        }

        public long getForceRestartIfLastRequestOlderThanMS() {
            return forceRestartIfLastRequestOlderThanMS;
        }

        /**
         * Returns this so the call can be chained after the constructor.
         */
        public TrackLastRunRestartChecker setForceRestartIfLastRequestOlderThanMS(long forceRestartIfLastRequestOlderThanMS) {
            this.forceRestartIfLastRequestOlderThanMS = forceRestartIfLastRequestOlderThanMS;
            return this;
        }
    }


    /**
     * After launching call this to indicate the fact that we are preparing for restart.
     * If some process need additional work, they should start work (note the convert is not immediate)
     */
    void prepare4Restart();

    /**
     * At any point, if we need to know if e need to wait before restarting
     *
     * @return null if it's clear to start, otherwise something here.
     */
    String getNonRestartableReason() throws Exception;

    /**
     * Called when every checker has indicated it is ready to restart.
     */
    void onEverythingReady2Restart();

    /**
     * for logging purpose
     */
    String getName();
}
