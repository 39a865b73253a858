package com.fenvaza.util;

/**
 * Marks business objects that may be kept in a cache (each says so with isCacheable() and gives a
 * copy to keep with cloneMe()); nothing calls those through this type.
 */
public interface CacheAware {
}
