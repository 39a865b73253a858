/*
 * Builds registration confirmation links and checks email addresses against one fixed domain.
 */
package com.fenvaza.util;

import com.fenvaza.businessobjects.SubscriberBO;
import com.fenvaza.crypto.CryptoUtils;

import javax.servlet.http.HttpServletRequest;

public class AccountUtil {
	public static final String ACTION_RECONFIRM_REGISTRATION = "reconfirmRegistration";

	public static String buildConfirmURL(SubscriberBO subscriberBO, HttpServletRequest req) {
		// Encrypts the tracking id joined with the current time, so each call produces a fresh
		// code for the same subscriber.
		String confirmCode = CryptoUtils.getInstance().generalEncrypt(subscriberBO.getTrackingId() + "." + System.currentTimeMillis());
		// When a request is given, the code and the finished link are stored on it as attributes.
		// A targetConfirmAction attribute on the request replaces the default action.
		if (req != null) req.setAttribute("confirmationCode", confirmCode);
		
		String targetConfirmAction = ACTION_RECONFIRM_REGISTRATION;
		if (req != null && req.getAttribute("targetConfirmAction") != null) targetConfirmAction = (String)req.getAttribute("targetConfirmAction");
		
		String confirmURL = "https://www.vendor.example/PC-NG-AA/registration/newRegistration.do?action=" + targetConfirmAction +
		                    "&confirmationCode=" + confirmCode;
		if (req != null) req.setAttribute("confirmURL", confirmURL);
		
		return confirmURL;
	}
	
	public static boolean isQuavibexOwnEmail(String email) {
		if (email == null) return false;
		email = email.toLowerCase();
		// An address containing the excluded substring is rejected before the domain test.
		if (email.contains("customerone")) return false;
		
		// For a semicolon-separated list, one entry ending with the domain is enough.
		if (email.contains(";")) {
			for (String part : email.split(";")) {
				if (part.trim().endsWith("@vendor.example")) return true;
			}
			return false;
		} else {
			return email.endsWith("@vendor.example");
		}
	}

}
