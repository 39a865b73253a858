/*
 * Parses and builds the combo recipient string, a ;-separated list whose entries are either bare
 * addresses or type=address pairs. parseComboMailTo does the parsing and pushes each recipient
 * into an EmailAddressReceiver. Every other parsing method here supplies its own receiver to
 * collect, check, group or copy the recipients, and a receiver that returns false ends the parse
 * early. toComboEmailAddr goes the other way and builds an untyped list.
 */
package com.fenvaza.emailling;

import com.fenvaza.businessobjects.Mail;
import com.fenvaza.util.ObjectHolder;
import com.fenvaza.util.StringUtil;
import com.fenvaza.util.email.EmailAddrUtils;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import javax.mail.internet.InternetAddress;

public class ComboEmailAddrsUtil {

	/**
	 * @return <b>true</b> If every recipient in <code>mailTo</code> is
	 *         <code>emailOnly</code>
	 */
	public static boolean isSoleReceiver(String mailTo,
			final String emailOnly) throws Exception {
		if (mailTo == null || emailOnly == null)
			return false;

		// Shortcut for a string that is exactly the address, ignoring case, so no parse is needed.
		if (mailTo.equalsIgnoreCase(emailOnly))
			return true;

		final ObjectHolder<Boolean> soleReceiver = new ObjectHolder<Boolean>(
				true);
		parseComboMailTo(mailTo, new EmailAddressReceiver.AbstractEmailAddressReceiver() {
			@Override
			public boolean receive(EmailTargetType addrType, String addr) {
				// The first different address clears the flag, and returning false stops the
				// parse; a string with no recipients, such as ";", leaves the flag true.
				if (!emailOnly.equalsIgnoreCase(addr)) {
					soleReceiver.value = false;
					return false;
				}
				return true;
			}
		});

		return soleReceiver.value;
	}

	/**
	 * Split compound email address
	 * 
	 * @return The incoming <code>comboEmailAddrs</code> parsed into component
	 *         addresses
	 */
	public static Collection<String> split(String comboEmailAddrs) throws Exception {
		final ArrayList<String> al = new ArrayList<String>();
		parseComboMailTo(comboEmailAddrs, new EmailAddressReceiver.AbstractEmailAddressReceiver() {

			@Override
			public boolean receive(EmailTargetType addrType, String addr) {
				// Addresses are normalized and kept once each, in first-seen order; the list
				// lookup is linear for each address.
				addr = EmailAddrUtils.normalizeEmailAddr(addr);
				if (!al.contains(addr)) {
					al.add(addr);
				}
				return true;
			}

		});
		return al;
	}


	/**
	 * Split compound email address
	 * 
	 * @return The incoming <code>comboEmailAddrs</code> parsed into component
	 *         addresses, grouped by target type
	 */
	public static Map<EmailTargetType, Set<String>> split2(String comboEmailAddrs) throws Exception {
		final Map<EmailTargetType, Set<String>> al = new HashMap<EmailTargetType, Set<String>>();
		parseComboMailTo(comboEmailAddrs,
				new EmailAddressReceiver.AbstractEmailAddressReceiver() {
					@Override
					public boolean receive(EmailTargetType addrType, String addr) {
						addr = EmailAddrUtils.normalizeEmailAddr(addr);
						// A set is created for each type on first use; one address given under two
						// types appears in both sets.
						Set<String> ss = al.get(addrType);
						if (ss == null) {
							ss = new HashSet<String>();
							al.put(addrType, ss);
						}
						ss.add(addr);
						return true;
					}

				});
		return al;
	}

	/**
	 * valueOf is case-sensitive and throws for unknown names, so only to, cc and bcc pass.
	 */
	private static boolean isValidEmailTargetType(String s) {
		try {
			EmailTargetType.valueOf(s);
			return true;
		} catch (Exception e) {
		}
		return false;
	}

	/**
	 * Break down incoming parameter into individual recipients
	 * 
	 * @param receiver
	 *            How to handle each received
	 */
	public static void parseComboMailTo(String mailTo, EmailAddressReceiver receiver)
			throws Exception {
		// A null mailTo throws NullPointerException here.
		String[] pp = mailTo.split(";");
		if (pp != null) {
			for (String s : pp) {
				if (StringUtil.getInstance().isEmpty(s))
					continue;

				String[] ss = s.split(ComboEmailAddrs.COMBO_TYPE_SEPARATOR);
				if (ss.length != 1 && isValidEmailTargetType(ss[0])) {
					// One typed value can expand to several addresses, and each one is received
					// separately.
					for (InternetAddress ia : EmailAddrUtils
							.toEmailAddresses2(ss[1])) {
						if (!receiver.receive(
								EmailTargetType.valueOf(ss[0]), ia)) {
							return;
						}
					}
				} else {
					if (!receiver.receive(EmailTargetType.to, s)) {
						return;
					}
				}
			}
		} else {
			receiver.receive(EmailTargetType.to, mailTo);
		}
	}

	public static void setComboMailTo(final Mail mail, String mailTo)
			throws Exception {
		// Both receive variants are overridden, so typed entries go to the InternetAddress adders
		// and untyped ones go to the String adders.
		parseComboMailTo(mailTo, new EmailAddressReceiver.AbstractEmailAddressReceiver() {
			@Override
			public boolean receive(EmailTargetType addrType, String addr) {
				switch (addrType) {
				case bcc:
					mail.addBCC(addr);
					break;
				case cc:
					mail.addCC(addr);
					break;
				case to:
					mail.addTo(addr);
					break;
				}
				return true;
			}

			@Override
			public boolean receive(EmailTargetType addrType, InternetAddress ia) {
				switch (addrType) {
				case bcc:
					mail.addBcc2(ia);
					break;
				case cc:
					mail.addCc2(ia);
					break;
				case to:
					mail.addTo2(ia);
					break;
				}
				return true;
			}

		});
	}

	public static String toComboEmailAddr(
			Collection<String> singleEmailAddresses) {
		StringBuilder sb = new StringBuilder();
		// Empty entries are skipped so no stray ; appears; parsing the result back types every
		// address as to.
		for (String s : singleEmailAddresses) {
			if (!StringUtil.getInstance().isEmpty(s)) {
				if (sb.length() > 0)
					sb.append(";");
				sb.append(s);
			}
		}
		return sb.toString();
	}

}
