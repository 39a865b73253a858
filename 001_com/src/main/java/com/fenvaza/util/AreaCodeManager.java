/*
 * Keeps a lookup of telephone area codes behind one shared instance. The map starts with a single
 * preset entry and is filled by one of three file readers, each for a different line layout.
 * Entries are keyed by code, so a later line or file replaces an earlier entry with the same code.
 */
package com.fenvaza.util;

import java.io.File;
import java.io.FileReader;
import java.io.LineNumberReader;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

public class AreaCodeManager {
	private static final AreaCodeManager instance = new AreaCodeManager();
	public static AreaCodeManager getInstance() {
		return instance;
	}
	
	private Map<String, AreaCode> areaCodes = new HashMap<String, AreaCode>();
	
	
	private AreaCodeManager() {
		AreaCode ac = new AreaCode();
		ac.setCountry("USA");
		ac.setCode("555");
		ac.setCity("Boston");
		areaCodes.put(ac.getCode(), ac);
	}
	
	/**
	 * Each line is split on runs of spaces into code, country, state and city. A line with fewer
	 * than four fields stops the read with an exception, and the file is closed either way.
	 */
	public void read(File f) throws Exception {
		LineNumberReader lnr = new LineNumberReader(new FileReader(f));
		try {
		String line;
		while((line=lnr.readLine()) != null) {
			String[] pp = line.split(" +");
			AreaCode ac = new AreaCode();
			ac.setCode(pp[0]);
			ac.setCountry(pp[1]);
			ac.setState(pp[2]);
			ac.setCity(pp[3]);
			areaCodes.put(pp[0], ac);
		}
		} finally { lnr.close(); }
	}

	private static void addProv(Set<String> set, String p) {
		set.add(p.toLowerCase());
	}
	
	/**
	 * The country is derived: Canada when the second field names one of the listed provinces in
	 * any letter case, otherwise USA.
	 */
	public void read2(File f) throws Exception {
		LineNumberReader lnr = new LineNumberReader(new FileReader(f));
		try {
		// Province names are stored in lowercase so the lookup below ignores case.
		HashSet<String> canadianProvinces = new HashSet<String>();
		addProv(canadianProvinces, "Ontario");
		addProv(canadianProvinces, "British Columbia");
		addProv(canadianProvinces, "Quebec");
		addProv(canadianProvinces, "Nova Scotia");
		addProv(canadianProvinces, "New Brunswick");
		addProv(canadianProvinces, "Manitoba");
		addProv(canadianProvinces, "Prince Edward Island");
		addProv(canadianProvinces, "Saskatchewan");
		addProv(canadianProvinces, "Alberta");
		addProv(canadianProvinces, "Newfoundland and Labrador");

		String line;
		while((line=lnr.readLine()) != null) {
			// Expects tab-separated code, state or province, and city. Lines with fewer than three
			// fields or an empty second field are skipped.
			String[] pp = line.split("\t");
			if (pp.length < 3 || StringUtil.getInstance().isEmpty(pp[1])) continue;
			
			AreaCode ac = new AreaCode();
			ac.setCode(pp[0].trim());
			if (canadianProvinces.contains(pp[1].trim().toLowerCase())) {
				ac.setCountry("Canada");
			} else {
				ac.setCountry("USA");
			}
			
			ac.setState(pp[1].trim());
			ac.setCity(pp[2].trim());
			areaCodes.put(ac.getCode(), ac);
		}
		} finally { lnr.close(); }
	}

	/**
	 * Only tab-separated lines with exactly four fields are used; others are skipped. No city is
	 * set, and the fourth field is not read.
	 */
	public void read3(File f) throws Exception {
		LineNumberReader lnr = new LineNumberReader(new FileReader(f));
		String line;
		while((line=lnr.readLine()) != null) {
			line = line.trim();
			String[] pp = line.split("\\t");
			if (pp.length != 4) continue;
			
			String areaCode = pp[0].trim();
			String state = pp[1].trim();
			String country = "USA";
			String overlay = pp[2].trim();
			// A single dash means there are no overlays.
			if ("-".equals(overlay)) overlay = "";
			
			// A state field such as "Canada-Ontario" is split into country and state. Without a
			// dash, the country stays USA.
			String[] ss = state.split("-");
			if (ss.length > 1) {
				state = ss[1].trim();
				country = ss[0].trim();
			}
			
			// Only these two country names have their letter case normalized. Any other country is
			// kept as written.
			if ("USA".equalsIgnoreCase(country)) country = "USA";
			if ("Canada".equalsIgnoreCase(country)) country = "Canada";
			
			AreaCode ac = new AreaCode();
			ac.setCode(areaCode);
			ac.setCountry(country);
			ac.setState(state);
			// Overlay codes are separated by slashes, so two codes joined by a slash add two
			// overlays.
			ac.addOverlays(overlay.split("\\/"));
			areaCodes.put(ac.getCode(), ac);
		}
		lnr.close();
	}
	
	/**
	 * Returns null for an unknown code.
	 */
	public AreaCode get(String areaCode) {
		return areaCodes.get(areaCode);
	}
	
	public static void main(String[] ss) throws Exception {
		AreaCodeManager.getInstance().read3(new File("/tmp/1"));
	}
}
