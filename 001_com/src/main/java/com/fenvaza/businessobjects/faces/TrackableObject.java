package com.fenvaza.businessobjects.faces;

import java.io.Serializable;

/**
 * A trackable object can be found again based on its tracking id.
 */

public interface TrackableObject
    extends Serializable {
    /**
     * Implementations may return 0, as AbstractContactMethod does.
     */
    public long getTrackingId();
}
