/*
 * Maps dialing prefixes to country names in a static table, seeded with three codes and extended
 * by init from a tab-separated file under WEB-INF. getCode picks a number's country by longest
 * matching prefix.
 */
package com.fenvaza.util;

import java.io.FileReader;
import java.io.LineNumberReader;
import java.io.Serializable;
import java.util.HashMap;
import java.util.StringTokenizer;

public class CountryCode implements Serializable
{
	private static final long serialVersionUID = -644242228096935422L;

	private String countryCode;
	
	private String name;
	
	/**
	 * Default of 4 digits; the static block raises only US/CANADA, to 10.
	 */
	private int minimumPhoneNumberLength = 4;
	
	private static final HashMap<String, CountryCode> allCodes = new HashMap<String, CountryCode>();
	
	public static final CountryCode US_CANDA;
	
	static
	{
		US_CANDA = new CountryCode("1", "US/CANADA");
		allCodes.put(US_CANDA.getCountryCode(), US_CANDA);
		allCodes.put("86", new CountryCode("86", "China"));
		allCodes.put("44", new CountryCode("44", "UK"));
		
		US_CANDA.setMinimumPhoneNumberLength(10);
	}

	/**
	 * Each line is 'country<TAB>codes', with the codes comma-separated. Leading zeros are
	 * stripped, so '0044' becomes 44. Token '1' is skipped so the US/CANADA entry and its length
	 * of 10 survive. A later line with the same code replaces the earlier one. A line without a
	 * tab throws, and the reader is still closed.
	 */
	public static void init() throws Exception
	{
		String s = PCNGConfig.getInstance().getTopRealDir() + "/WEB-INF/international.country.codes.txt";
		
		LineNumberReader lnr = new LineNumberReader(new FileReader(s));
		try
		{
		String line;
		while ((line = lnr.readLine()) != null)
		{
			// Afghanistan	93
			
			int index = line.indexOf("\t");
			if (index < 0)
				throw new RuntimeException("hmm, line without tab: " + line);
			
			String country = line.substring(0, index).trim();
			String code = line.substring(index + 1).trim();
			
			StringTokenizer st = new StringTokenizer(code, ",");
			while (st.hasMoreTokens())
			{
				String token = st.nextToken().trim();
				index = token.indexOf(".");		// some codes are written like 1.253; keep only the part after the dot
				if (index > 0)
					token = token.substring(index + 1);
				
				while (token.startsWith("0"))
					token = token.substring(1);

				if (US_CANDA.getCountryCode().equals(token))	//already has it.
					continue;
				
				allCodes.put(token, new CountryCode(token, country));
			}
		}
		
		}
		finally
		{
			lnr.close();
		}
		
		System.out.println("Loaded " + allCodes.size() + " country codes.");
	}
	
	/**
	 * Tries prefixes from longest to shortest. With only the built-in codes loaded, '861012345678'
	 * first matches at '86' and returns China.
	 */
	public static final CountryCode getCode(String telephoneNumber)
	{
		for (int i = telephoneNumber.length(); i >=0 ; i--)
		{
			CountryCode cc = allCodes.get(telephoneNumber.subSequence(0, i));
			if (cc != null)
				return cc;
		}
		
		return null;
	}
	
	private CountryCode(String countryCode, String name)
	{
		this.countryCode = countryCode;
		this.name = name;
	}

	public String getCountryCode()
	{
		return countryCode;
	}

	public String getName()
	{
		return name;
	}
	
	public boolean equals(Object obj)
	{
		if (obj instanceof CountryCode)
			return this.countryCode.equals(((CountryCode)obj).countryCode);
		return super.equals(obj);
	}

	public int getMinimumPhoneNumberLength()
	{
		return minimumPhoneNumberLength;
	}

	public void setMinimumPhoneNumberLength(int minimumPhoneNumberLength)
	{
		this.minimumPhoneNumberLength = minimumPhoneNumberLength;
	}
}
