/*
 * Parses phone numbers and holds each as a country code, a three-digit area code and the remaining
 * digits; the normalized form is those three joined. fromStrng does the parsing, and fromStrngSafe
 * and normalize build on it by turning failures into null or into the original text. The North
 * American helpers and format hand their work to TelephoneNumberBasics. Equality, hashing and
 * ordering all go through toString, which is the normalized digits, so the toll-free flag and
 * display comments never affect them.
 */
package com.fenvaza.util;

import java.io.Serializable;

import org.apache.log4j.Logger;

public class TelephoneNumber implements Comparable<TelephoneNumber>, Serializable
{
    private static final Logger logger = Logger.getLogger(TelephoneNumber.class);
    
	private static final long serialVersionUID = 3850657827236300747L;
	public static final String DEFAULT_SPLITER = "-";
	private CountryCode countryCode;
	private String areaCode;
	private String exchangeAndLinenumber;
	
	private boolean tollfree;

	private String displayComments;
	
	public TelephoneNumber(CountryCode countryCode, String areaCode, String number)
	{
		this.countryCode = countryCode;
		this.areaCode = areaCode;
		exchangeAndLinenumber=number;
	}
	
	public static boolean isNorthAmericanRawPhoneNumber(String value)
	{
		return TelephoneNumberBasics.isNorthAmericanRawPhoneNumber(value);
	}
	
	public static String normalizeNorthAmericanPhoneNumber(String value)
	{
		return TelephoneNumberBasics.normalizeNorthAmericanPhoneNumber(value);
	}
	
	public static TelephoneNumber fromStrng(String value)
	{
		value = removeAllNonNumberChar(value);
		if(StringUtil.getInstance().isEmpty(value))
		{
			return null;
		}
		
		// Ten digits are taken as a number without its country code and get a leading 1, so "(416)
		// 555-1234" becomes "14165551234"; if CountryCode.getCode resolves that to a code whose
		// digits are "1", the area code is "416" and the rest is "5551234".
		if(value.length()==10) value = "1" + value;
		
		CountryCode countryCode = CountryCode.getCode(value);
		if(countryCode==null)
		{
			throw new RuntimeException("country code not handled. String was '" + value + "'.");
		}
		
		// Fewer digits than the country code length plus its minimum number length gives null
		// rather than an exception.
		if(value.length()<countryCode.getCountryCode().length() + countryCode.getMinimumPhoneNumberLength())
		{
			return null;
		}
		
		// The area code is always exactly the three digits after the country code.
		String areaCode = value.substring(countryCode.getCountryCode().length(), countryCode.getCountryCode().length()+3);
		
		return new TelephoneNumber(countryCode, areaCode,  value.substring(countryCode.getCountryCode().length()+areaCode.length()));
	}
	
	/**
	 * Turns the exception from an unresolved country code, or any other failure, into null,
	 * logging it only at debug level.
	 */
	public static TelephoneNumber fromStrngSafe(String value)
	{
		try
		{
			return fromStrng(value);
		}
		catch(Exception ex)
		{
			logger.debug("Caught ignorable exception. Unable to parse a phone number. " + ex.getMessage());
			return null;
		}
	}
	
	public static String removeAllNonNumberChar(String value)
	{
		return TelephoneNumberBasics.removeAllNonNumberChar(value);
	}
	
	/**
	 * Trims, then drops spaces, dashes, parentheses, commas, periods and colons but keeps every
	 * other character, so "+1 (416) 555-1234" becomes "+14165551234"; null comes back as null.
	 */
	public static String normalizeCallerIdForComparision(String value)
	{
		if(value==null) return value;

		value = value.trim();
		String chars2Remove = " -(),.:";

		StringBuffer sb = new StringBuffer();
		for(int i = 0; i<value.length(); ++i)
		{
			char c = value.charAt(i);
			if(!chars2Remove.contains(c + ""))
			{
				sb.append(c);
			}
		}

		return sb.toString();
	}

	public CountryCode getCountryCode()
	{
		return countryCode;
	}

	public void setCountryCode(CountryCode countryCode)
	{
		this.countryCode = countryCode;
	}
	
	public String getAreaCode()
	{
		return areaCode;
	}

	public void setAreaCode(String areaCode)
	{
		this.areaCode = areaCode;
	}

	public String getExchangeAndLineNumber()
	{
		return exchangeAndLinenumber;
	}

	public void setExchangeAndLineNumber(String exchangeAndLinenumber)
	{
		this.exchangeAndLinenumber = exchangeAndLinenumber;
	}
	
	public String toString()
	{
		return getNormalizedNumber();
	}
	
	/**
	 * Gives the normalized digits when the value parses, otherwise the input unchanged, null
	 * included.
	 */
	public static String normalize(String value)
	{
		TelephoneNumber tn = fromStrngSafe(value);
		if(tn != null)
		{
			value = tn.getNormalizedNumber();
		}
		return value;
	}
	
	public String getNormalizedNumber() 
	{
		return countryCode.getCountryCode() + areaCode + exchangeAndLinenumber ;
	}
	
	/**
	 * Only US_CANDA numbers come back as bare digits; any other country gets the prefix "011".
	 */
	public String getStandardCallableFormat()
	{
		String callable = countryCode.getCountryCode() + areaCode + exchangeAndLinenumber ;
		
		if(CountryCode.US_CANDA.equals(countryCode))
		{
			return callable;
		}
		else
		{
			return "011" + callable;
		}
	}
	
	/**
	 * Non-US_CANDA numbers are joined with dashes; US_CANDA numbers are formatted by
	 * TelephoneNumberBasics from the normalized digits.
	 */
	public String getFormattedString()
	{
		if(!CountryCode.US_CANDA.equals(countryCode))
		{
			return countryCode.getCountryCode() + "-" + areaCode + "-" + exchangeAndLinenumber ;
		}
		else
		{
			return format(toString(), null);
		}
	}
	
	public String getFullFormattedString()
	{
		String result = getFormattedString();
		if(isTollfree())
		{
			result += " Toll-free";
		}
		if(!StringUtil.getInstance().isEmpty(displayComments))
		{
			result += " " + displayComments;
		}
		return result;
	}
	
	/**
	 * A TelephoneNumber argument is compared through its string, which lands in the else branch,
	 * so two numbers are equal when their normalized digits match; a plain String equals this
	 * number when it holds exactly those digits.
	 */
	public boolean equals(Object obj)
	{
		if(obj instanceof TelephoneNumber)
		{
			return equals(obj.toString());
		}
		else
		{
			return toString().equals(obj);
		}
	}
	
	public int hashCode()
	{
		return toString().hashCode();
	}

	public int compareTo(TelephoneNumber o)
	{
		return toString().compareTo(o.toString());
	}

	public boolean isTollfree()
	{
		return tollfree;
	}

	public void setTollfree(boolean tollFree)
	{
		this.tollfree = tollFree;
	}

	public String getDisplayComments()
	{
		// Never returns null, so callers can append the result directly.
		if(displayComments==null) return "";
		return displayComments;
	}

	public void setDisplayComments(String displayComments)
	{
		this.displayComments = displayComments;
	}
	
	public static String format(String value, String spliter)
	{
		return TelephoneNumberBasics.findAndFormatPhoneNumbers(value);
	}
	
}
