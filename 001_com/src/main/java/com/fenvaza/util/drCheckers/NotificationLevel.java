/*
 * Ranks notification severities by a numeric weight that callers compare.
 */
package com.fenvaza.util.drCheckers;

public enum NotificationLevel {
    Normal(0), Warning(10), Severe(100), Critical(1000);

    private int level;

    NotificationLevel(int level) {
        this.level = level;
    }

    public int getLevel() {
        return level;
    }
}
