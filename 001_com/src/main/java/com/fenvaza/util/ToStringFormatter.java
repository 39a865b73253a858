/*
 * Declares the text-wrapping hooks that a string formatter implementation supplies.
 */
package com.fenvaza.util;

interface ToStringFormatter
{
	String wrap4Paragraph(String paragraph);
	String wrap4Line(String content);
	String wrap4CriticalLine(String content);
	String space();
	
}
