/*
 * Samples host CPU idle on each call and warns when the host has been busy for too many recent
 * samples. Each snapshot is kept with its sample time in a rolling list, trimmed by count and age,
 * and evaluated only once enough points remain. The history lives in the instance, so the same
 * object must be called repeatedly for the check to mean anything.
 */
package com.fenvaza.util.drCheckers;

import com.fenvaza.util.MachineNodeType;
import com.fenvaza.util.PCNGConfig;
import com.fenvaza.util.busyness.HostBusinessCheck;
import com.fenvaza.util.busyness.HostBusinessData;

import java.text.SimpleDateFormat;
import java.util.ArrayList;

public class HostStatChecker extends HealthCheckerImpl {
    private HostBusinessCheck hostBusinessCheck = new HostBusinessCheck();
    private SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMdd-hhmmss");

    /**
     * Keeps a clone of the stat with the time the wrapper was created, which drives the age-based
     * trimming.
     */
    private class MyStat {
        public final HostBusinessData stat;
        public final long checkTime = System.currentTimeMillis();

        public MyStat(HostBusinessData stat) {
            this.stat = stat.clone();
        }
    }

    private ArrayList<MyStat> businessStats = new ArrayList<MyStat>();

    public void checkSanity(HealthInfoReceiver receiver) throws Exception {
        // 0, check the config
        if (!PCNGConfig.getInstance().getConfigAsBoolean("quavibex.cpu.stat.enabled", true)) {
            return;
        }

        hostBusinessCheck.refresh();
        HostBusinessData stat = hostBusinessCheck.getHostBusinessData();

        // 1, record the refreshed stat
        businessStats.add(new MyStat(stat));

        // 2, house-keep
        int maxStatPoints = PCNGConfig.getInstance().
            getConfigAsInt("quavibex.cpu.stat.max.points", 100);

        int minStatPoints = PCNGConfig.getInstance().
            getConfigAsInt("quavibex.cpu.stat.min.points", 3);

        int histroyInMin = PCNGConfig.getInstance().
            getConfigAsInt("quavibex.cpu.stat.max.history.time.in.min", 10);
        long oldestHistoryTime = System.currentTimeMillis() - histroyInMin * 60 * 1000L;

        // Drops from the front, the oldest end, until at most max points remain and none is older
        // than the history window; with defaults, any point older than 10 minutes goes.
        while (businessStats.size() > 0 &&
               (businessStats.size() > maxStatPoints ||
                businessStats.get(0).checkTime < oldestHistoryTime)) {
            businessStats.remove(0);
        }

        // 3, evaluate only once enough data points are collected
        if (businessStats.size() < minStatPoints) {
            return;
        }

        int busyIfMoreThanPercent = PCNGConfig.getInstance().getConfigAsInt("quavibex.cpu.stat.busy.if.more.than.percent", 80);
        int busyPoints = 0;
        for (MyStat ms : businessStats) {
            // A point counts as busy when idle is below 100 minus the threshold: with the default
            // 80, idle under 20%.
            if (ms.stat.getCpuIdleAsPercent() < (100 - busyIfMoreThanPercent)) {
                busyPoints++;
            }
        }

        float busyPointsMaxRatio = PCNGConfig.getInstance().getConfigAsFloat("quavibex.cpu.stat.max.busy.points", 0.5F);

        // With 10 points and ratio 0.5 the limit is 5.0, so 6 or more busy points trigger the
        // warning.
        if (busyPoints > businessStats.size() * busyPointsMaxRatio) {
            receiver.receive(MachineNodeType.getType(), NotificationLevel.Warning, "System too busy",
                             "System is cnstantly busy for past " + histroyInMin + " minutes. Checked on " +
                             businessStats.size() + " data points, " + busyPoints + " were busy",
                             "System.Too.Busy");
        }
    }

    public boolean isShouldRunEvenNotMaster() {
        return true;
    }
}
