/*
 * Fetches a configured alive URL, trims the body and compares it with a fixed token; any other
 * reply becomes a FrontEnd warning. A failed read throws out of checkSanity instead of being
 * reported.
 */
package com.fenvaza.util.drCheckers;

import com.fenvaza.util.MachineNodeType;
import com.fenvaza.util.PCNGConfig;
import com.fenvaza.util.PCNGUtil;

public class FrontEndWatcher extends HealthCheckerImpl {

    @Override
    public void checkSanity(HealthInfoReceiver receiver) throws Exception {
        String myMonitorUrl = PCNGConfig.getInstance().getConfig("quavibex.frontend.alive.url", "http://localhost:8080/SpeechIndexing/pcng.alive.jsp");
        String aliveMsg = new String(PCNGUtil.readAll(myMonitorUrl)).trim();

        if (!"pcng.02144".equals(aliveMsg)) {
            // Bars around the reply make an empty or blank body visible in the debug text.
            String dbgMsg = "Connectivity check: pcng.alive=|" + aliveMsg + "|";
            receiver.receive(MachineNodeType.FrontEnd, NotificationLevel.Warning, "Connectivity check", dbgMsg, "Connectivity check");
        }
    }

    public boolean isShouldRunEvenNotMaster() {
        return true;
    }
}
