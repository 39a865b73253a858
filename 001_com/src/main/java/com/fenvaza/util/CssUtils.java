/*
 * Reads a CSS file line by line, ignoring case, to find one property inside the first block whose
 * header line contains the class name and ends with '{'.
 */
package com.fenvaza.util;

import java.io.File;
import java.io.FileReader;
import java.io.LineNumberReader;

public class CssUtils
{

	/**
	 * Expects 'attr: value;' on a line of its own and drops the last character, so 'color: red;'
	 * yields 'red'. Returns null if '}' closes the block first.
	 */
	public static String getClassAttribute(File css, String claz, String attr) throws Exception
	{
		LineNumberReader lnr = new LineNumberReader(new FileReader(css));
		
		try
		{
			claz = claz.toLowerCase();
			attr = attr.toLowerCase() + ":";
			
			boolean sectionStart = false;
			String line;
			while ((line = lnr.readLine()) != null)
			{
				line = line.trim().toLowerCase();
				
				if (sectionStart)
				{
					if (line.startsWith(attr))
						return line.substring(attr.length(), line.length() - 1).trim();
					
					if (line.equals("}"))
						break;
				}
				
				if (line.contains(claz) && line.endsWith("{"))
					sectionStart = true;
			}
			
			return null;
			
			
		} finally
		{
			lnr.close();
		}
	}
}
