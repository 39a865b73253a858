package com.fenvaza.util;

/**
 * Turns a long URL into a short link through a shortening service.
 */
public interface URLShortener {

	/**
	 * The options (use limit, expiry time in ms, owner, note, days to keep) are for services that
	 * honour them; 0 and null mean none.
	 */
	public String shorten(String url, int maxUses, long expiresAt, String owner, String note, int daysToKeep)
			throws Exception;

	public static class Util {
		/**
		 * The TinyURL service; it takes no options and gives back the URL unchanged when the
		 * service can't be reached.
		 */
		private static final URLShortener instance = new URLShortener() {
			@Override
			public String shorten(String url, int maxUses, long expiresAt, String owner, String note, int daysToKeep) {
				return TinyURL.toTiny(url);
			}
		};

		public static URLShortener getInstance() {
			return instance;
		}
	}
}
