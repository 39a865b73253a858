/*
 * Contract for checks that push findings to a receiver rather than returning them.
 */
package com.fenvaza.util.drCheckers;

import com.fenvaza.util.DisasterRecoveryAgent;

public interface HealthChecker extends DisasterRecoveryAgent.DisasterMonitor {

    void checkSanity(HealthInfoReceiver control) throws Exception;

}
