package com.fenvaza.util;

/**
 * The face PCNGConfig shows; Util holds the instance that registered itself.
 */
public interface PCNGConfigFace
{
	public static class Util
	{
		private static volatile PCNGConfigFace instance;

		public static void set(PCNGConfigFace config)
		{
			instance = config;
		}

		public static PCNGConfigFace get()
		{
			return instance;
		}
	}
}
