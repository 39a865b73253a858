package com.fenvaza.util;

public class PCNGConfigConstants {

    /**
     * Whether the alternate email is used as CC
     */
    public static boolean isAlternateEmailAsCC() {
        // Reads a boolean setting, passing false as the fallback value.
        return PCNGConfig.getInstance().getConfigAsBoolean("quavibex.alternate.email.as.cc", false);
    }

}
