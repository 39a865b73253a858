package com.fenvaza.businessobjects.faces;

import java.io.Serializable;

/**
 * Someone mail can be sent to: an address and an optional nickname.
 */
public interface EmailReceipient
{
	public String getEmail();

	public String getNickName();

	/**
	 * A parsed recipient. Two are equal when their addresses match ignoring case and their
	 * nicknames match; toString gives the address alone.
	 */
	public static class Impl implements EmailReceipient, Serializable
	{
		private static final long	serialVersionUID	= 1L;
		private final String		email;
		private final String		nickName;

		public Impl(String email, String nickName)
		{
			this.email = email;
			this.nickName = nickName;
		}

		@Override
		public String getEmail()
		{
			return email;
		}

		@Override
		public String getNickName()
		{
			return nickName;
		}

		@Override
		public boolean equals(Object obj)
		{
			if (!(obj instanceof Impl)) { return false; }
			Impl o = (Impl) obj;
			return (email == null ? o.email == null : email.equalsIgnoreCase(o.email))
					&& (nickName == null ? o.nickName == null : nickName.equals(o.nickName));
		}

		@Override
		public int hashCode()
		{
			return email == null ? 0 : email.toLowerCase().hashCode();
		}

		@Override
		public String toString()
		{
			return email;
		}
	}
}
