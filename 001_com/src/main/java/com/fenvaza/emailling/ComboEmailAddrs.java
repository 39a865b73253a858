/*
 * Holds a set of recipient addresses, each tagged as to, cc or bcc, and converts between that set
 * and mail objects or the combo string form. Instances are filled through the static from
 * factories or through add. They are then read back with toString, toArray, toArray2 or
 * getEmailTargetType, or pruned with remove and regexRemove. Set membership is decided by the
 * address alone, so an address keeps the type it was first added with, and the order in which each
 * factory adds the types matters.
 */
package com.fenvaza.emailling;

import com.fenvaza.businessobjects.Mail;
import com.fenvaza.util.EmailUtils;
import com.fenvaza.util.ObjectCallBack;
import com.fenvaza.util.StringUtil;
import com.fenvaza.util.email.EmailAddrUtils;

import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import javax.mail.Message;
import javax.mail.internet.InternetAddress;

public class ComboEmailAddrs {
	public final static String COMBO_TYPE_SEPARATOR = "=";

	/**
	 * EmailTargetAddr equality compares only the address, ignoring case and type, so a second add
	 * of the same address under another type is dropped.
	 */
	private HashSet<EmailTargetAddr> addresses = new HashSet<EmailTargetAddr>();

	public static ComboEmailAddrs from(final String comboEmail) throws Exception {
		final ComboEmailAddrs cea = new ComboEmailAddrs();
		// Untyped entries arrive here as to; returning true keeps the parser going through every
		// entry.
		ComboEmailAddrsUtil.parseComboMailTo(comboEmail, new EmailAddressReceiver.AbstractEmailAddressReceiver() {

			@Override
			public boolean receive(EmailTargetType addrType, String addr) {
				cea.add(addr, addrType);
				return true;
			}
			
		});
		return cea;
	}

	public static ComboEmailAddrs from(Mail m) throws Exception {
		ComboEmailAddrs cea = new ComboEmailAddrs();
		// Types are added in to, cc, bcc order, so an address listed both as to and as cc ends up
		// as to.
		for (String s : m.getTo()) {
			cea.add(s, EmailTargetType.to);
		}
		for (InternetAddress s : m.getTo2()) {
			cea.add(s.getAddress(), EmailTargetType.to);
		}
		
		for (String s : m.getCc()) {
			cea.add(s, EmailTargetType.cc);
		}
		for (InternetAddress s : m.getCc2()) {
			cea.add(s.getAddress(), EmailTargetType.cc);
		}
		
		for (String s : m.getBcc()) {
			cea.add(s, EmailTargetType.bcc);
		}
		for (InternetAddress s : m.getBcc2()) {
			cea.add(s.getAddress(), EmailTargetType.bcc);
		}

		return cea;
	}

	public static ComboEmailAddrs from(Message m,
			ObjectCallBack<String, String> transform) throws Exception {
		ComboEmailAddrs comboEmailAddrs = new ComboEmailAddrs();
		// Lower-cased copies of each address already added, so the second pass only adds
		// recipients missing from the TO, CC and BCC lists.
		HashSet<String> knownAddrs = new HashSet<String>();
		for (Message.RecipientType rt : new Message.RecipientType[] { Message.RecipientType.TO,
				Message.RecipientType.CC, Message.RecipientType.BCC }) {
			for (String s : EmailAddrUtils.getRecipients2(m, rt)) {
				if (transform != null) {
					s = StringUtil.useNoneEmpty(transform.get(s), s);
				}
				comboEmailAddrs.add(s, EmailTargetType.map(rt));
				knownAddrs.add(s.toLowerCase());
			}
		}

		// This is second trial since
		// not all recipients are on the
		// a) TO
		// b) CC
		// c) BCC
		for (String s : EmailUtils.getAllRecipients(m)) {
			if (transform != null) {
				s = StringUtil.useNoneEmpty(transform.get(s), s);
			}
			if (!knownAddrs.contains(s.toLowerCase())) {
				// All unknowable addresses are assigned as BCC
				comboEmailAddrs.add(s, EmailTargetType.bcc);
				knownAddrs.add(s.toLowerCase());
			}
		}
		return comboEmailAddrs;
	}

	public void add(String email, EmailTargetType targetType) {
		add(new EmailTargetAddr(email, targetType));
	}

	public void add(EmailTargetAddr email) {
		addresses.add(email);
	}

	/**
	 * Returns null when no stored address equals the normalized input; both sides go through the
	 * same normalization, but the comparison itself is case-sensitive.
	 */
	public EmailTargetType getEmailTargetType(String email) {
		email = EmailAddrUtils.normalizeEmailAddr(email);
		for (EmailTargetAddr eta : addresses) {
			if (email.equals(eta.getEmail())) {
				return eta.getTargetType();
			}
		}
		return null;
	}

	/**
	 * Groups the addresses by type; a type with no addresses gets no key, so the map size is the
	 * number of types present.
	 */
	private Map<EmailTargetType, Set<EmailTargetAddr>> getByEmailTargetType() {
		Map<EmailTargetType, Set<EmailTargetAddr>> m = new HashMap<EmailTargetType, Set<EmailTargetAddr>>();
		for (EmailTargetAddr eta : addresses) {
			Set<EmailTargetAddr> s = m.get(eta.getTargetType());
			if (s == null) {
				s = new HashSet<EmailTargetAddr>();
				m.put(eta.getTargetType(), s);
			}
			s.add(eta);
		}
		return m;
	}

	@Override
	public String toString() {
		StringBuilder sb = new StringBuilder();
		Map<EmailTargetType, Set<EmailTargetAddr>> m = getByEmailTargetType();
		if (m.size() == 1) {
			// only TO recipients: plain ";"-separated list without type prefixes
			for (EmailTargetType ett : m.keySet()) {
				// A single type other than to breaks out with sb still empty, which falls through
				// to the prefixed form below.
				if (!EmailTargetType.to.equals(ett)) {
					break;
				}
				Set<EmailTargetAddr> s = m.get(ett);
				for (EmailTargetAddr eta : s) {
					if (sb.length() > 0)
						sb.append(";");
					sb.append(eta.getEmail());
				}
			}
		}

		if (sb.length() == 0) {
			for (EmailTargetAddr eta : addresses) {
				sb.append(eta.getTargetType()).append(COMBO_TYPE_SEPARATOR)
						.append(eta.getEmail()).append(";");
			}
		}

		return sb.toString();
	}

	@Override
	public boolean equals(Object obj) {
		if (obj instanceof ComboEmailAddrs) {
			ComboEmailAddrs o1 = (ComboEmailAddrs) obj;
			// Equal size plus containsAll means the same addresses; because element equality
			// ignores type, two sets that differ only in types compare equal.
			return addresses.size() == o1.addresses.size()
					&& addresses.containsAll(o1.addresses);
		}
		return super.equals(obj);
	}

	public String[] toArray() {
		// Each stored address appears once, in no particular order.
		HashSet<String> hs = new HashSet<String>();
		for (EmailTargetAddr eta : addresses) {
			hs.add(eta.getEmail());
		}
		return hs.toArray(new String[hs.size()]);
	}

	public Set<EmailTargetAddr> toArray2() {
		// unmodifiableSet serves to protect internal data
		return Collections.unmodifiableSet(addresses);
	}

	public boolean remove(String singleEmailAddr) {
		boolean ans = false;
		// Iterates over a copy so that removing from addresses inside the loop does not disturb
		// the iteration; matching ignores case.
		for (EmailTargetAddr eta : new HashSet<EmailTargetAddr>(addresses)) {
			if (singleEmailAddr.equalsIgnoreCase(eta.getEmail())) {
				addresses.remove(eta);
				ans = true;
			}
		}
		return ans;
	}

	public boolean regexRemove(String regex) throws Exception {
		boolean removedSomeEmailAddrs = false;
		for (String addr : toArray()) {
			if (addr.matches(regex)) {
				if (remove(addr))
					removedSomeEmailAddrs = true;
			}
		}
		return removedSomeEmailAddrs;
	}

	public int size() {
		return addresses.size();
	}

	public boolean isEmpty() {
		return (size() == 0);
	}
}
