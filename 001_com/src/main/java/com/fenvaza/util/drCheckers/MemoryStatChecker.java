/*
 * Singleton that watches JVM heap and, when it runs short, asks registered releasers to free
 * memory and warns if that does not help. Checking starts only when the current heap's free bytes
 * drop below a configured byte threshold; the free share of maximum heap then decides between the
 * low-memory path under the configured percentage and a quiet release under 10%.
 */
package com.fenvaza.util.drCheckers;

import com.fenvaza.util.JobRunner;
import com.fenvaza.util.MachineNodeType;
import com.fenvaza.util.PCNGConfig;
import com.fenvaza.util.PCNGUtil;
import com.fenvaza.util.StorageSizeDisplay;

import java.util.HashSet;

public class MemoryStatChecker extends HealthCheckerImpl {

    /**
     * Created eagerly; the private constructor makes getInstance the only way to reach it.
     */
    private static final MemoryStatChecker instance = new MemoryStatChecker();

    /**
     * A set, so registering the same releaser twice still runs it once per pass.
     */
    private HashSet<MemoryReleaser> memoryReleasers = new HashSet<MemoryReleaser>();

    private MemoryStatChecker() {

    }

    public void add(MemoryReleaser mr) {
        memoryReleasers.add(mr);
    }

    public void checkSanity(HealthInfoReceiver control) throws Exception {
        // default threshold is 100M of free heap.
        if (Runtime.getRuntime().freeMemory() < PCNGConfig.getInstance().
            getConfigAsLong("quavibex.low.memory.warning", 100 * 1024 * 1024)) {
            double freePerc = getFreePercent();

            float lowMemoryPercentage = PCNGConfig.getInstance().
                getConfigAsFloat("quavibex.low.memory.percentage", 3.0F);

            // Percentages run from 0 to 100, so the default 3.0 means 3% of maximum heap.
            if (freePerc < lowMemoryPercentage) {
                JobRunner.getInstance().printStats();

                for (MemoryReleaser mr : memoryReleasers) {
                    mr.releaseMemory();
                }

                // still low after releasing?
                freePerc = getFreePercent();
                if (freePerc < lowMemoryPercentage) {

                    String memStat =
                        "JVM Stats: Heap: free " + StorageSizeDisplay.display(Runtime.getRuntime().
                            freeMemory()) + "(" + freePerc + "%), max " +
                        StorageSizeDisplay.display(Runtime.getRuntime().maxMemory());

                    PCNGUtil.warn("free memory is too low! " + memStat);

                    // Only a reading below the very-low level, 0.01% by default, reaches the
                    // receiver; higher readings are just logged.
                    if (freePerc < PCNGConfig.getInstance().
                        getConfigAsFloat("quavibex.low.memory.percentage-very.low", 0.01F)) {
                        control.receive(MachineNodeType.getType(), NotificationLevel.Warning, "Memory issue", memStat,
                                        "free memory is too low");
                    }
                }
            } else if (freePerc < 10.0) {
                // let the memory releasers free what they can.
                for (MemoryReleaser mr : memoryReleasers) {
                    mr.releaseMemory();
                }
            }
        }

    }

    public static MemoryStatChecker getInstance() {
        return instance;
    }

    /**
     * Uses maxMemory, not the current heap size, and counts heap not yet allocated as free.
     */
    private static double getFreePercent() {
        Runtime rt = Runtime.getRuntime();
        // Example: max 1000 MB, total 600 MB, free 50 MB gives (50 + 400) / 1000 = 45%.
        return 100.0 * ((rt.freeMemory() + (rt.maxMemory() - rt.totalMemory())) * 1.0) /
            (rt.maxMemory() * 1.0);
    }

    public boolean isShouldRunEvenNotMaster() {
        return true;
    }
    public static interface MemoryReleaser {
        void releaseMemory();
    }

}
