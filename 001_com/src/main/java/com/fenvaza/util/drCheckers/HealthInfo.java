/*
 * Collects health messages grouped by notification level and summarises them. Each level holds a
 * sorted set, so repeated messages collapse into one; merge folds another instance in, and the
 * getters report the worst level present and how many levels rank above Normal.
 */
package com.fenvaza.util.drCheckers;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Set;
import java.util.TreeSet;

public class HealthInfo implements Serializable {
    private static final long serialVersionUID = -1331787841955053413L;

    private HashMap<NotificationLevel, Set<String>> msgs = new HashMap<NotificationLevel, Set<String>>();

    public void addNew(NotificationLevel level, String msg) {
        Set<String> ss = msgs.get(level);
        if (ss == null) {
            ss = new TreeSet<String>();
            msgs.put(level, ss);
        }

        if (msg != null) {
            ss.add(msg);
        } else {
            ss.add("Unknown issue");
        }
    }

    /**
     * Levels missing here take the other instance's set object itself, so later additions through
     * either instance show in both.
     */
    public void merge(HealthInfo other) {
        if (other.msgs != null) {
            for (NotificationLevel l : other.msgs.keySet()) {
                Set<String> msgs1 = other.msgs.get(l);
                if (!msgs.containsKey(l)) {
                    msgs.put(l, msgs1);
                } else {
                    msgs.get(l).addAll(msgs1);
                }
            }
        }
    }

    /**
     * Starts at Normal, so an empty instance reports Normal.
     */
    public NotificationLevel getWorstHealthLevel() {
        NotificationLevel w = NotificationLevel.Normal;
        for (NotificationLevel l : msgs.keySet()) {
            if (l.getLevel() > w.getLevel()) {
                w = l;
            }
        }
        return w;
    }

    public Set<NotificationLevel> getNotificationLevels() {
        return msgs.keySet();
    }

    public Set<String> getNotificationLevelMsgs(NotificationLevel l) {
        return msgs.get(l);
    }

    /**
     * Counts distinct levels, not messages: three Warning messages plus one Severe message give 2.
     */
    public int getMeaningfulNotifications() {
        int count = 0;
        for (NotificationLevel l : msgs.keySet()) {
            if (l.getLevel() > NotificationLevel.Normal.getLevel()) {
                count++;
            }
        }

        return count;
    }
}
