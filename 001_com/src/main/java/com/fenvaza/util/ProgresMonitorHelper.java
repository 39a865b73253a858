/*
 * Counts completed steps, passes the new count to registered listeners on each increase, and
 * reports progress against an expected total.
 */
package com.fenvaza.util;

import java.io.Serializable;

public class ProgresMonitorHelper extends ListenerRegistra implements Serializable {

    private int progress;

    private int expectedTotal;

    public void increase() {
        progress++;
        invoke(null, progress);
    }

    public int getProgress() {
        return progress;
    }

    public int getExpectedTotal() {
        return expectedTotal;
    }

    public void setExpectedTotal(int expectedTotal) {
        this.expectedTotal = expectedTotal;
    }

    public float getExpectedProgressPercentage() {
        // With no positive expected total, the raw count is returned instead of a percentage. For
        // example, 5 of 20 gives 25.0.
        if (expectedTotal <= 0) {
            return progress;
        }
        return progress * 100f / expectedTotal;
    }

}
