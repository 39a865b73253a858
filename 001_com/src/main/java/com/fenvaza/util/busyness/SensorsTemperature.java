/*
 * Holds one named temperature reading with optional high and critical thresholds, built from
 * sensors output. The threshold checks treat a missing threshold, or one of 30 or below, as absent
 * and return false.
 */
package com.fenvaza.util.busyness;

import java.io.Serializable;

public class SensorsTemperature implements Serializable {
	private static final long serialVersionUID = 7449703577429675493L;
	private String name;
	private float temp;
	private Float high;
	private Float critical;
	
	public SensorsTemperature(String name, float temp) {
		this.name = name;
		this.temp = temp;
	}
	
	public String getName() {
		return name;
	}
	
	public float getTemp() {
		return temp;
	}

	public Float getHigh() {
		return high;
	}

	public Float getCritical() {
		return critical;
	}
	
	public void setHigh(Float high) {
		this.high = high;
	}

	public void setCritical(Float critical) {
		this.critical = critical;
	}
	
	/**
	 * withinRange scales the high threshold: high 80 with 0.9 gives true once temp exceeds 72.
	 */
	public boolean isCloseToHigh(float withinRange) {
		if (high != null && high > 30) {
			return temp > high * withinRange;
		}
		
		return false;
	}

	public boolean isOverHigh() {
		return high != null && high > 30 && temp >= high;
	}
	
	public boolean isOverCritical() {
		return critical != null && critical > 30 && temp >= critical;
	}
	
	/**
	 * Example output: "45.0, high=80.0, critical=na: coretemp-isa-0000-Core 0".
	 */
	@Override
	public String toString() {
		return format(temp) + ", high=" + format(high) +
				", critical=" + format(critical) + ": " + name;
	}
	
	private static String format(Float f) {
		if (f == null) {
			return "na";
		}
		
		return String.format("%.1f", f);
	}
}
