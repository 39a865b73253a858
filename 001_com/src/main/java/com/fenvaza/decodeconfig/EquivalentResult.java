package com.fenvaza.decodeconfig;

/**
 * Listed from closest to no match; preferenceLevel falls in the same order.
 */
public enum EquivalentResult {
    /**
     * Exactly the same.
     */
    EXACT(1000),
    EMPTY_NON_LOADED(500),
    /**
     * Base configs are the same. but acoustic or language model may be different.
     */
    SAME_BASE_CONFIG(100),
    TOTAL_DIFFERENT(0);

    private int preferenceLevel;

    private EquivalentResult(int preferenceLevel) {
        this.preferenceLevel = preferenceLevel;
    }

    public int getPreferenceLevel() {
        return preferenceLevel;
    }
}
