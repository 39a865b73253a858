/*
 * Describes the client of the current session, with Util holding one static provider. When none is
 * set, Util reports an empty remote address and treats the client as untrusted.
 */
package com.fenvaza.util;

public interface ClientSessionInfoProvider
{
	public boolean isFromTrustedAddr();
	
	public String getRemoteAddr();
	
	public static class Util
	{
		private static ClientSessionInfoProvider provider;
		
		public static ClientSessionInfoProvider getProvider()
		{
			return provider;
		}
		
		public static void setProvider(ClientSessionInfoProvider provider)
		{
			Util.provider = provider;
		}
		
		public static String getRemoteAddr()
		{
			if (provider != null)
				return provider.getRemoteAddr();
			return "";
		}
		
		public static boolean isFromTrustedAddr()
		{
			if (provider != null)
				return provider.isFromTrustedAddr();
			return false;
		}
	}
}
