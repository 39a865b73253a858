package com.fenvaza.util;

import java.io.Serializable;

/**
 * Marks records that are created at one time and may be deactivated at a later one (each carries
 * getCreatedAt() and getDeactivatedAt()); nothing calls those through this type.
 */
public interface LifeSpan extends Serializable {
}
