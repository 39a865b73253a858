/*
 * Three possible outcomes of a loop step: yes, no or stop.
 */
package com.fenvaza.util;

public enum LoopResult {
	YES, NO, STOP
}
