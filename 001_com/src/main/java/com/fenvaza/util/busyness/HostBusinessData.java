/*
 * Serializable snapshot of host load values, all kept as strings: CPU idle and wait percentages,
 * swap used and free RAM in MB, and sensor temperature readings. The fields start at fixed
 * defaults (100 idle, 4000 MB free) until a reading sets them. print renders the snapshot as one
 * separator-joined line for the history file.
 */
package com.fenvaza.util.busyness;

import java.io.IOException;
import java.io.PrintStream;
import java.io.Serializable;
import java.util.ArrayList;

public class HostBusinessData implements Serializable {
	/**
	 * Changing this value makes previously serialized instances fail to deserialize.
	 */
	private static final long serialVersionUID = 3152089193369675440L;
	private String cpuIdle = "100";
	private String cpuSwapping = "0.0";
	private String swapUsedInMB = "0";
	private String freeRAM = "4000";
	private ArrayList<SensorsTemperature> hostTemperatures = new ArrayList<SensorsTemperature>();
	
	public HostBusinessData() {
		
	}
	
	/**
	 * Copies the field values into a new object with its own list, but that list holds the same
	 * SensorsTemperature objects.
	 */
	public HostBusinessData clone() {
		HostBusinessData d = new HostBusinessData();
		d.cpuIdle = cpuIdle;
		d.cpuSwapping = cpuSwapping;
		d.swapUsedInMB = swapUsedInMB;
		d.freeRAM = freeRAM;
		
		d.hostTemperatures.addAll(hostTemperatures);
		
		return d;
	}

	/**
	 * "93.3" gives 93.3; non-numeric text makes Float.parseFloat throw NumberFormatException.
	 */
	public static float parseCpuIdlePercent(String cpuIdle) {
		return Float.parseFloat(cpuIdle);
	}
	
	public float getCpuIdleAsPercent() {
		return parseCpuIdlePercent(cpuIdle);
	}
	
	public String getCpuIdle() {
		return cpuIdle;
	}

	public void setCpuIdle(String cpuIdle) {
		this.cpuIdle = cpuIdle;
	}

	public String getSwapUsedInMB() {
		return swapUsedInMB;
	}

	public void setSwapUsedInMB(String swapUsedInMB) {
		this.swapUsedInMB = swapUsedInMB;
	}

	/**
	 * The int overloads store the decimal text, so 512 becomes "512".
	 */
	public void setSwapUsedInMB(int swapUsedInMB) {
		this.swapUsedInMB = swapUsedInMB + "";
	}
	
	public String getFreeRAM() {
		return freeRAM;
	}

	public void setFreeRAM(String freeRAM) {
		this.freeRAM = freeRAM;
	}

	public void setFreeRAM(int freeRAM) {
		this.freeRAM = freeRAM + "";
	}

	public ArrayList<SensorsTemperature> getHostTemperatures() {
		return hostTemperatures;
	}

	/**
	 * Stores the given list itself, so later changes to that list show through this object.
	 */
	public void setHostTemperatures(
			ArrayList<SensorsTemperature> hostTemperatures) {
		this.hostTemperatures = hostTemperatures;
	}

	public String getCpuSwapping() {
		return cpuSwapping;
	}

	public void setCpuSwapping(String cpuSwapping) {
		this.cpuSwapping = cpuSwapping;
	}

	/**
	 * Output looks like "cpuIdle:100, cpuSwapping:0.0, swapUsedInMB:0, freeRAMInMB:4000, "
	 * followed by one name:temp entry per sensor, with the separator after every field including
	 * the last. It returns ps so the caller can chain println.
	 */
	public PrintStream print(PrintStream ps, String separator) throws IOException {
		ps.print("cpuIdle:");
		ps.print(cpuIdle);
		ps.print(separator);
		
		ps.print("cpuSwapping:");
		ps.print(cpuSwapping);
		ps.print(separator);

		ps.print("swapUsedInMB:");
		ps.print(swapUsedInMB);
		ps.print(separator);
		
		ps.print("freeRAMInMB:");
		ps.print(freeRAM);
		ps.print(separator);
		
		for (SensorsTemperature t : hostTemperatures) {
			ps.print(t.getName());
			ps.print(":");
			ps.print(t.getTemp());
			ps.print(separator);
		}
		
		return ps;
	}
}
