/*
 * Callback for parseComboMailTo, which hands over each recipient either as a raw string or as a
 * parsed InternetAddress; returning false stops the parse.
 */
package com.fenvaza.emailling;

import javax.mail.internet.InternetAddress;

public interface EmailAddressReceiver {

	boolean receive(EmailTargetType addrType, String addr) throws Exception;

	boolean receive(EmailTargetType addrType, InternetAddress addr) throws Exception;
	
	/**
	 * Forwards InternetAddress callbacks to the string variant, so subclasses implement only that
	 * one.
	 */
	public abstract static class AbstractEmailAddressReceiver implements EmailAddressReceiver {
		
		@Override
		public boolean receive(EmailTargetType addrType, InternetAddress addr)
				throws Exception {
			return receive(addrType, addr.getAddress());
		}

	}

}
