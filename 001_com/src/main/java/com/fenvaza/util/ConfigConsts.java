/*
 * Reads boolean feature flags from PCNGConfig. The HIPPA and cheque-payment flags default to
 * false, while phone-number registration defaults to true when its key is absent.
 */
package com.fenvaza.util;

public class ConfigConsts {
	static public boolean isHIPPAAccount() {
		return PCNGConfig.getInstance().getConfigAsBoolean("quavibex.hippa.account",false);
	}
	
	static public boolean isHIPPARequired() {
		return PCNGConfig.getInstance().getConfigAsBoolean("quavibex.hippa.required",false);
	}
	
	static public boolean isChequePaymentPreferred(){
		boolean create = PCNGConfig.getInstance().getConfigAsBoolean("quavibex.payment.checque.preferred",false);
		return create;
	}
	
	static public boolean isPhoneNumberRegistrationAllowed(){
		return PCNGConfig.getInstance().getConfigAsBoolean("quavibex.allow.telephone.number.register",true);
	}
}
