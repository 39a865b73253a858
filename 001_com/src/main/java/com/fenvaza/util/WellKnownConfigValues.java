/*
 * Declares an empty class with no fields or methods.
 */
package com.fenvaza.util;

public class WellKnownConfigValues {
}
