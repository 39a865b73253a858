/*
 * Builds, once at class load, a map from each country of the available JDK locales to the zones
 * ICU lists for it, and keeps one locale per country. getZones, getZones(country) and
 * getCountryCodes read that map to produce ordered lists. The map is filled only by the
 * constructor, so the shared singleton only ever reads it afterwards.
 */
package com.fenvaza.util;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;
import java.util.TreeSet;

public class TimeZoneUtil
{
	private static final TimeZoneUtil instance = new TimeZoneUtil();
	private Map<String, Set<TimeZone>> availableTimezones;
	/**
	 * This is initialized before the constructor body runs, which matters because
	 * getAvailableTimeZones writes into it during construction.
	 */
	private HashMap<String, Locale> country2Locale = new HashMap<String, Locale>();
	
	private TimeZoneUtil()
	{
		availableTimezones = getAvailableTimeZones();
	}
	
	public static TimeZoneUtil getInstance()
	{
		return instance;
	}
	
	/**
	 * The default zone comes first, then the US zones sorted by ID, with the default skipped if it
	 * appears again.
	 */
	public List<TimeZone> getZones()
	{
		ArrayList<TimeZone> results = new ArrayList<TimeZone>();
		results.add(TimeZone.getDefault());
		
		TreeSet<TimeZone> treeSet = new TreeSet<TimeZone>(new Comparator<TimeZone>()
		{
			@Override
			public int compare(TimeZone o1, TimeZone o2)
			{
				return o1.getID().compareTo(o2.getID());
			}
		});
		
		treeSet.addAll(availableTimezones.get(Locale.US.getCountry()));
		
		for (Iterator<TimeZone> iterator = treeSet.iterator(); iterator.hasNext();)
		{
			TimeZone tz = iterator.next();
			if (!results.contains(tz))
			{
				results.add(tz);
			}
		}
		
		return results;
	}

	public List<TimeZone> getZones(String countryCode)
	{
		ArrayList<TimeZone> results = new ArrayList<TimeZone>();
		
		TreeSet<TimeZone> treeSet = new TreeSet<TimeZone>(new Comparator<TimeZone>()
		{
			@Override
			public int compare(TimeZone o1, TimeZone o2)
			{
				return o1.getID().compareTo(o2.getID());
			}
		});
		
		// A country with no entry yields null here, and addAll(null) throws NullPointerException.
		treeSet.addAll(availableTimezones.get(countryCode));
		
		for (Iterator<TimeZone> iterator = treeSet.iterator(); iterator.hasNext();)
		{
			TimeZone tz = iterator.next();
			if (!results.contains(tz))
			{
				results.add(tz);
			}
		}
		
		return results;
	}
	
	public List<String> getCountryCodes()
	{
		ArrayList<String> al=new ArrayList<String>();
		// The configured default country comes first; the rest follow in alphabetical order
		// without repeating it.
		al.add(PCNGConfig.getInstance().getConfig("pcng.default.country"));
		
		TreeSet<String> ts = new TreeSet<String>();
		for (Iterator<String> iterator = availableTimezones.keySet().iterator(); iterator.hasNext();)
		{
			String s = iterator.next();
			if (!al.contains(s))
			{
				ts.add(s);
			}
		}
		al.addAll(ts);
		return al;
	}
	
	public Locale getLocale(String countryCode)
	{
		return country2Locale.get(countryCode);
	}
	
	private Map<String, Set<TimeZone>> getAvailableTimeZones()
	{
		Map<String, Set<TimeZone>> availableTimezones = new HashMap<String, Set<TimeZone>>();
		for (Locale locale : Locale.getAvailableLocales())
		{
			String countryCode = locale.getCountry();
			Set<TimeZone> timezones = availableTimezones.get(countryCode);
			if (timezones == null)
			{
				timezones = new HashSet<TimeZone>();

				availableTimezones.put(countryCode, timezones	);
				// Only the first locale seen for a country is kept.
				country2Locale.put(countryCode, locale);
			}
			for (String id : com.ibm.icu.util.TimeZone.getAvailableIDs(countryCode))
			{
				timezones.add(TimeZone.getTimeZone(id));
			}
		}
		return availableTimezones;
	}
}
