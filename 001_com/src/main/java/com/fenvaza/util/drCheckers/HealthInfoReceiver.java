/*
 * Sink for health reports, each tagged with node type, level, public and debug text and a message
 * key; NullReceiver discards every report.
 */
package com.fenvaza.util.drCheckers;

import com.fenvaza.util.MachineNodeType;

public interface HealthInfoReceiver {

    void receive(MachineNodeType machineNodeType, NotificationLevel level, String publicMsg,
        String debugMsg, String msgKey) throws Exception;

    class NullReceiver implements HealthInfoReceiver {
        public void receive(MachineNodeType machineNodeType, NotificationLevel level, String publicMsg, String debugMsg, String msgKey) throws Exception {
        }
    }

}
