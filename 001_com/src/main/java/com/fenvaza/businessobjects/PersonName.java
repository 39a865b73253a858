/*
 * Defines a first and last name pair, a mutable variant, a serializable implementation, and
 * helpers that parse a free-form full name into the pair. Util.populate strips quote and
 * question-mark characters, then splits at the first comma as "Last, First" or else at the first
 * space as "First Last"; a single word becomes the last name. Impl's equality compares both parts
 * ignoring case, and its hashCode folds case per code point to match.
 */
package com.fenvaza.businessobjects;

import com.fenvaza.util.StringUtil;

import java.io.Serializable;

public interface PersonName extends Serializable
{
	public String getFirstName();

	public String getLastName();

	public static interface PersonName_Mutable extends PersonName
	{
		public void setFirstName(String firstName);

		public void setLastName(String lastName);
	}

	public static class Impl implements PersonName_Mutable
	{
		private static final long serialVersionUID = -3708493992616882703L;

		private String firstName;
		
		private String lastName;

		public Impl()
		{
			// Both parts start as empty strings rather than null.
			this("", "");
		}

		public Impl(String firstName, String lastName)
		{
			this.firstName = firstName;
			this.lastName = lastName;
		}

		public String getFirstName()
		{
			return firstName;
		}

		public void setFirstName(String firstName)
		{
			this.firstName = firstName;
		}

		public String getLastName()
		{
			return lastName;
		}

		public void setLastName(String lastName)
		{
			this.lastName = lastName;
		}

		public boolean equals(Object obj)
		{
			if (obj == null)
				return false;
			// Any PersonName compares by name ignoring case; other types fall back to identity.
			if (obj instanceof PersonName)
			{
				PersonName otherObj = (PersonName) obj;
				return PersonName.Util.equals(this, otherObj);
			} else
			{
				return super.equals(obj);
			}
		}

		public int hashCode()
		{
			return 31 * caseInsensitiveHash(firstName) + caseInsensitiveHash(lastName);
		}

		private static int caseInsensitiveHash(String s)
		{
			if (s == null)
				return 0;
			int h = 0;
			for (int i = 0; i < s.length();)
			{
				int cp = s.codePointAt(i);
				// Folds upper then lower case per code point, so "ANN" and "ann" produce the same
				// hash.
				h = 31 * h + Character.toLowerCase(Character.toUpperCase(cp));
				i += Character.charCount(cp);
			}
			return h;
		}

		public String toString()
		{
			return "PersonName (" + firstName + " " + lastName + ")";
		}
	}

	public static class Util
	{
		/**
		 * removes special characters (including trim), rules applied are
		 * 
		 * 1. remove a heading quote character (code 145 or 147) if any 2.
		 * remove heading ? character if any 3. remove a trailing quote
		 * character (code 146 or 148) if any 4. remove trailing ? character
		 * if any
		 * 
		 * @param greeting
		 * @return
		 */
		public static String stripName(String greeting)
		{
			if (StringUtil.getInstance().isEmpty(greeting))
			{
				return "";
			}
			greeting = greeting.trim();
			// At most one leading quote character and then one '?' are removed, in that order.
			if (greeting.charAt(0) == (char) 147
					|| greeting.charAt(0) == (char) 145)
			{
				greeting = greeting.substring(1);
			}
			if (greeting.startsWith("?"))
			{
				greeting = greeting.substring(1);
			}
			// Length is checked again because stripping may have emptied the string, for example a
			// lone quote character.
			if (greeting.length() > 0
					&& (greeting.charAt(greeting.length() - 1) == (char) 148
					|| greeting.charAt(greeting.length() - 1) == (char) 146))
			{
				greeting = greeting.substring(0, greeting.length() - 1);
			}
			if (greeting.endsWith("?"))
			{
				greeting = greeting.substring(0, greeting.length() - 1);
			}
			return greeting.trim();
		}

		public static PersonName fromString(String fullName)
		{
			Impl pn = new Impl();
			populate(fullName, pn);
			return pn;
		}

		public static void populate(String fullName, PersonName_Mutable pn)
		{
			fullName = stripName(fullName);
			// "Doe, Jane" gives first "Jane" and last "Doe"; "Jane Q Doe" splits at the first
			// space into first "Jane" and last "Q Doe"; a comma at index 0 is not taken as a
			// separator.
			int index = fullName.indexOf(",");
			String firstName = "";
			String lastName = "";
			if (index > 0)
			{
				firstName = fullName.substring(index + 1).trim();
				lastName = fullName.substring(0, index).trim();
			} else
			{
				index = fullName.indexOf(" ");
				if (index > 0)
				{
					lastName = fullName.substring(index + 1).trim();
					firstName = fullName.substring(0, index).trim();
				} else
				{
					lastName = fullName.trim();
				}
			}
			pn.setFirstName(firstName.trim());
			pn.setLastName(lastName.trim());
		}

		public static boolean equals(PersonName p1, PersonName p2)
		{
			// Both names must have non-null first and last parts, or this throws
			// NullPointerException.
			return p1.getFirstName().equalsIgnoreCase(p2.getFirstName())
					&& p1.getLastName().equalsIgnoreCase(p2.getLastName());
		}
	}
}
