package com.fenvaza.text_processing.util;

/**
 * Spells out a number written in digits as English words, the way it is read aloud:
 * "205" gives "two hundred five", "3.14" gives "three point one four".
 */
public class NumberExpander
{
	private static final String[] ONES = { "zero", "one", "two", "three", "four", "five", "six",
			"seven", "eight", "nine", "ten", "eleven", "twelve", "thirteen", "fourteen", "fifteen",
			"sixteen", "seventeen", "eighteen", "nineteen" };

	private static final String[] TENS = { "", "", "twenty", "thirty", "forty", "fifty", "sixty",
			"seventy", "eighty", "ninety" };

	private static final String[] SCALES = { "", "thousand", "million", "billion", "trillion",
			"quadrillion", "quintillion" };

	/**
	 * Appends the words for number, made of digits and dots, to buffer, separated by single
	 * spaces. The part before the first dot is read as a whole number; each part after a dot is
	 * read as "point" and then digit by digit. A whole part with a leading zero, or too long to
	 * have a name, is read digit by digit as well.
	 */
	public static void expandNumber(String number, StringBuffer buffer)
	{
		String[] parts = number.split("\\.", -1);
		StringBuilder sb = new StringBuilder();
		String whole = parts[0];
		if (whole.length() > 0)
		{
			if ((whole.length() > 1 && whole.charAt(0) == '0') || whole.length() > 3 * SCALES.length)
			{
				appendDigits(whole, sb);
			}
			else
			{
				appendWhole(whole, sb);
			}
		}
		for (int i = 1; i < parts.length; i++)
		{
			if (parts[i].length() == 0)
			{
				continue;
			}
			sb.append(" point");
			appendDigits(parts[i], sb);
		}
		buffer.append(sb.toString().trim());
	}

	private static void appendDigits(String digits, StringBuilder sb)
	{
		for (char c : digits.toCharArray())
		{
			sb.append(' ').append(ONES[c - '0']);
		}
	}

	/**
	 * Reads the digits in groups of three from the left, each followed by its scale word; groups
	 * of 000 are skipped, and 0 alone is "zero".
	 */
	private static void appendWhole(String digits, StringBuilder sb)
	{
		if (digits.equals("0"))
		{
			sb.append(" zero");
			return;
		}
		int groups = (digits.length() + 2) / 3;
		int end = digits.length() - 3 * (groups - 1);
		int start = 0;
		for (int g = groups - 1; g >= 0; g--)
		{
			int value = Integer.parseInt(digits.substring(start, end));
			if (value > 0)
			{
				appendBelowThousand(value, sb);
				if (g > 0)
				{
					sb.append(' ').append(SCALES[g]);
				}
			}
			start = end;
			end += 3;
		}
	}

	private static void appendBelowThousand(int value, StringBuilder sb)
	{
		if (value >= 100)
		{
			sb.append(' ').append(ONES[value / 100]).append(" hundred");
			value %= 100;
		}
		if (value >= 20)
		{
			sb.append(' ').append(TENS[value / 10]);
			value %= 10;
			if (value > 0)
			{
				sb.append(' ').append(ONES[value]);
			}
		}
		else if (value > 0)
		{
			sb.append(' ').append(ONES[value]);
		}
	}
}
