/*
 * Declares one mail-sending operation that takes a Mail object.
 */
package com.fenvaza.util;

import com.fenvaza.businessobjects.Mail;

public interface EmailServiceFace {
	public void sendMail(Mail m);
}
