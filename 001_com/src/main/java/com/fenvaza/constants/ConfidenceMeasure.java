package com.fenvaza.constants;

/**
 * The confidence is centered around the accuracy of the identification of specified text.
 *
 *
 */
public enum ConfidenceMeasure {

    /**
     * the accuracy is pretty high and there are no further questions.
     */
    EXCELLENT,

    /**
     * the accuracy is acceptable point of view
     */
    GOOD,

    /**
     * accuracy has issues from time to time
     */
    FAIR,

    /**
     * accuracy is not pretty good. Use with caution.
     */
    POOR,

    /**
     * accuracy is unknown as of today.
     */
    UNKNOWN
}
