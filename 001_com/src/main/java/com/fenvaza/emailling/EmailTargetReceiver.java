/*
 * Declares a sink that collects recipients by type. EmailTargetReceiverBase turns a string address
 * into an InternetAddress, whose constructor throws on bad syntax. By default it reports nothing
 * as a recipient and clears nothing.
 */
package com.fenvaza.emailling;

import javax.mail.internet.InternetAddress;

public interface EmailTargetReceiver {

	EmailTargetReceiver addRecipient(InternetAddress ia,
			EmailTargetType recipientType) throws Exception;

	EmailTargetReceiver addRecipient(String singleEmailAddr,
			EmailTargetType recipientType) throws Exception;

	boolean isRecipient(String singleEmailAddr);

	void clearAllRecipients();

	public abstract static class EmailTargetReceiverBase implements
			EmailTargetReceiver {

		@Override
		public EmailTargetReceiver addRecipient(String singleEmailAddr,
				EmailTargetType recipientType) throws Exception {
			return addRecipient(new InternetAddress(singleEmailAddr),
					recipientType);
		}

		@Override
		public boolean isRecipient(String singleEmailAddr) {
			return false;
		}

		@Override
		public void clearAllRecipients() {
		}
	}
}
