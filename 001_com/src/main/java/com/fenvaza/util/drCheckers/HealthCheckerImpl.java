package com.fenvaza.util.drCheckers;

/**
 * Subclasses implement only checkSanity, because check() is final and fixed to null.
 */
public abstract class HealthCheckerImpl implements HealthChecker {

    /**
     * Satisfies DisasterRecoveryAgent.DisasterMonitor's check(); health
     * checkers report their findings through checkSanity instead.
     *
     * @return always null
     * @throws Exception
     */
    public final String check() throws Exception {
        return null;
    }

}
