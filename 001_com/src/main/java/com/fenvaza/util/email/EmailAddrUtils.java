/*
 * Parses, normalizes, compares and rewrites email addresses for a mail-handling application.
 * Free-form header text goes through tokenize and then the ordered emailPatterns list in
 * toEmailAddresses, and most other parsers (getRecipients, getEmailAddresses, toEmailAddress,
 * toEmailAddresses2) build on that result. A second group turns an address into a relay form whose
 * user part holds the original address with '@' replaced by '_', and maps such relay addresses
 * back by trying each underscore as the split point. Two pieces of state are shared: the
 * emailForwarderDomains set, read from /etc/postfix/virtual at class load and every hour after,
 * and a per-thread default forwarder domain that wrap4EmailForwardDomain sets and restores around
 * a callback.
 */
package com.fenvaza.util.email;

import com.fenvaza.businessobjects.SubscriberBO;
import com.fenvaza.businessobjects.faces.EmailReceipient;
import com.fenvaza.businessobjects.faces.PersonBOFace;
import com.fenvaza.emailling.ComboEmailAddrs;
import com.fenvaza.emailling.ComboEmailAddrsUtil;
import com.fenvaza.emailling.EmailAddressReceiver;
import com.fenvaza.emailling.EmailTargetType;
import com.fenvaza.util.DNSUtils;
import com.fenvaza.util.EmailUtils;
import com.fenvaza.util.Executable_WithReturn;
import com.fenvaza.util.ObjectCallBack;
import com.fenvaza.util.ObjectHolder;
import com.fenvaza.util.ObjectPair;
import com.fenvaza.util.PCNGConfig;
import com.fenvaza.util.PCNGUtil;
import com.fenvaza.util.StringUtil;
import com.fenvaza.util.TelephoneNumber;
import com.fenvaza.util.TimerInterface;
import com.fenvaza.util.Visitor_WithException;
import com.fenvaza.util.closers.CloseHelper;

import java.io.File;
import java.io.FileReader;
import java.io.LineNumberReader;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.NoSuchElementException;
import java.util.Set;
import java.util.TimerTask;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.mail.Address;
import javax.mail.Message;
import javax.mail.MessagingException;
import javax.mail.internet.AddressException;
import javax.mail.internet.InternetAddress;

import org.apache.log4j.Logger;

public class EmailAddrUtils {

	private static final Logger logger = Logger.getLogger(EmailAddrUtils.class);
	/**
	 * Per-thread default relay domain read by toTranscriberAddr; it is set only inside
	 * wrap4EmailForwardDomain, and is null otherwise, so QUAVIBEX_COM is used.
	 */
	private static final ThreadLocal<String> threadLocalDefaultEmailForwarderDomain = new ThreadLocal<String>();
	/**
	 * Config keys for replaceRefAddr are built as this prefix plus "." plus the reference name.
	 */
	public static final String EMAIL_ADDR_REF_LEAD = "email";
	
	/**
	 * The relay form swaps every '@' of the original address for EMAIL_AT_REPLACEMENT, and
	 * visitUnMappedEmailAddresses turns one '_' back into '@'.
	 */
	protected static final String EMAIL_AT = "@";
	protected static final String EMAIL_AT_REPLACEMENT = "_";
	
	/**
	 * Each pattern's group 1 is the encoded user part of a relay address, returned by
	 * getUnParsedCustomAddr; the first pattern that matches wins.
	 */
	private static final Set<Pattern> CUSTOM_ADDR_PATTERNS = new HashSet<Pattern>();
	/**
	 * Compared as a lower-case suffix, so any subdomain of this value also counts as the own
	 * domain.
	 */
	private static final String QUAVIBEX_COM = "vendor.example";
	static {
		// Matches the shape toTranscriberAddr produces: a user part with an underscore followed
		// later by a dot, e.g. "jdoe_corp.org@" plus the relay domain captures "jdoe_corp.org".
		CUSTOM_ADDR_PATTERNS.add(Pattern.compile("(.+_.+\\..+)@.+\\..+"));
		// Matches "sms_" plus 10 or 11 digits not starting with 0; mapping it back gives "sms@"
		// plus the digits, which getSMSTarget accepts.
		CUSTOM_ADDR_PATTERNS.add(Pattern.compile("(sms_[1-9][0-9]{9,10})@.+\\..+"));
	}
	
	/**
	 * Strict test: word characters, dots and hyphens before '@', dotted labels, and a final label
	 * of 2 to 7 letters or digits; a match needs no DNS lookup.
	 */
	private static Pattern EMAIL_ADDR_PATTERN = Pattern.compile("^[\\w\\.-]+@([\\w\\-]+\\.)+[A-Z0-9]{2,7}$",
																	Pattern.CASE_INSENSITIVE);
	/**
	 * Loose test: exactly one '@' and no whitespace on either side; doesItLookLikeEmailAddr
	 * accepts it only if the domain in group 2 has MX records.
	 */
	private static Pattern EMAIL_ADDR_PATTERN_EXT = Pattern.compile("^([^@^\\s]+)@([^@^\\s]+)$",
            														Pattern.CASE_INSENSITIVE);
	/**
	 * Separator of combo address strings in appendAsComboEmail and containsComboEntry.
	 */
	public static final String EMAIL_ADDR_SEPARATOR = ";";
	/**
	 * Shared zero-length result so getRecipients never returns null.
	 */
	private static final Address[] EMPTY_ADDRESS_LIST = new Address[0];
	/**
	 * Tried in insertion order by toEmailAddresses, and the first pattern whose parse returns
	 * non-null wins, so the tighter angle-bracket forms must stay ahead of the looser "name
	 * address" forms.
	 */
	private static final ArrayList<EmailAddressPattern> emailPatterns;
	/**
	 * Replaced as a whole by refreshForwarderDomains rather than changed in place; volatile makes
	 * the new set visible to other threads, and readers iterate whichever set they loaded.
	 */
	private static volatile Set<String> emailForwarderDomains = new HashSet<String>();

	private static final String SMS_PROTOCOL_COLON = "sms:";
	/**
	 * Whole-string match only, e.g. "sms@5551234567" gives group 1 "5551234567"; the input is
	 * lower-cased and trimmed first.
	 */
	private static final Pattern SMS_PROTOCOL_AT = Pattern.compile("sms@(\\d+)");
	
	public static final Comparator<String> EMAIL_ADDR_COMPARATOR = new Comparator<String>() {
		public int compare(String addr1, String addr2) {
			if (addr1.equalsIgnoreCase(addr2)) { return 0; }
			ObjectPair<String, String> d1 = splitUserDomain(addr1);
			ObjectPair<String, String> d2 = splitUserDomain(addr2);
			
			int i = d1.o2.compareTo(d2.o2);
			if (i != 0) { return i; }
			
			// splitUserDomain returns a null user part when the text has no usable '@', so null is
			// handled here before compareTo.
			if (d1.o1 == null) {
				if (d2.o1 == null) { return 0; }
				return -1;
			} else if (d2.o1 == null) {
				return 1;
			}
			
			return d1.o1.compareTo(d2.o1);
		}
	};
	
	static {
		
		StringBuilder split = new StringBuilder("\\s,;\n");
		for (char c : "~`!#$%^&*()+=[]{}|\\:;'\"<>?/,".toCharArray()) {
			split.append("\\").append(c);
		}
		// This assigns the field declared further down; a static initializer may assign a field
		// before its declaration, and the declaration has no initializer, so this value stays.
		PLAIN_TEXT_EMAIL_ADDR_SPLIT = Pattern.compile("[" + split + "]+");
		
		String regex = "^\\s*\\<(\\S+\\@\\S+)\\>\\s*$";
		String sample = "<jdoe@vendor.example>";
		emailPatterns = new ArrayList<EmailAddressPattern>();
		emailPatterns.add(new EmailAddressPattern(regex, sample));
		
		regex = "^\\s*(\\S+\\@\\S+)\\s*$";
		sample = "jdoe@vendor.example";
		emailPatterns.add(new EmailAddressPattern(regex, sample));
		
		regex = "^\\s*[\"\\x91\\x93]([^\"]*)[\"\\x92\\x94]\\s+\\<(\\S+\\@\\S+)\\>\\s*$";
		sample = "\"John Doe\" <jdoe@vendor.example>";
		emailPatterns.add(new EmailAddressPattern(regex, sample));
		
		regex = "^(.*)\\s+\\<(\\S+\\@\\S+)\\>\\s*$";
		sample = "John Doe <jdoe@vendor.example>";
		sample = "Cron Daemon <root@mail.customer.example>";
		emailPatterns.add(new EmailAddressPattern(regex, sample));
		
		sample = "John Doe jdoe@vendor.example";
		regex = "(.*)\\s+(\\S+\\@\\S+)\\s*$";
		emailPatterns.add(new EmailAddressPattern(regex, sample));
		
		
		regex = "[\"\\x91\\x93]?([^\"]*)[\"\\x92\\x94]?\\s+(\\S+\\@\\S+)\\s*$";
		sample = "\"John Doe\" jdoe@vendor.example";
		emailPatterns.add(new EmailAddressPattern(regex, sample));

		regex = "(.+)\\s+(\\S+\\@\\S+)[\\s]*$";
		sample = "John jdoe@vendor.example";
		emailPatterns.add(new EmailAddressPattern(regex, sample));
		
		regex = "(\\S+\\@\\S+)\\s*\\(([^\\)]+)\\)$";
		
		emailPatterns.add(new EmailAddressPattern(regex, "root@mail.customer.example(Cron Daemon)",
														 "root@mail.customer.example (Cron Daemon)"));
		emailPatterns.add(new EmailAddressPattern("\\<(\\S+\\@\\S+)\\s*\\(([^\\)]+)\\)\\>$",
												  "<root@mail.customer.example(Cron Daemon)>"));
		
		regex = "^(.*\\S)\\s+<(\\S+\\@\\S+)>$";
		sample = "Cron Daemon <root@mail.customer.example>";
		// This last entry passes two extra numeric arguments to EmailAddressPattern, unlike the
		// others.
		emailPatterns.add(new EmailAddressPattern(regex, sample, 2, 1));
		
		
		// First load runs synchronously at class initialization, so forwarder domains are known
		// before any method is called; the timer below only takes over after the first hour.
		refreshForwarderDomains();
		
		// refresh every hour
		TimerInterface.Util.getTimer().schedule(new TimerTask() {
			public void run() {
				refreshForwarderDomains();
			}
		}, 3600000L, 3600000L);
		
	}
	
	private static void refreshForwarderDomains() {
		CloseHelper closer = new CloseHelper();
		try {
			File file = new File("/etc/postfix/virtual");
			// A missing file leaves the previous set unchanged, which at class load is the empty
			// set.
			if (file.exists()) {
				HashSet<String> newList = new HashSet<String>();
				LineNumberReader reader = closer.add2(new LineNumberReader(closer.add2(new FileReader(file))));
				String line;
				Pattern p = Pattern.compile("^@([^\\s]+)\\s+repo\\s*$");
				nextLine: while ((line = reader.readLine()) != null) {
					Matcher m = p.matcher(line);
					if (m.matches()) {
						String domain = m.group(1);
						
						domain = PCNGUtil.normalizeDNSName(domain);
						
						if (domain.endsWith(QUAVIBEX_COM)) { continue; } // no need to consider our own domain
						
						// Iterates a copy so entries can be removed from newList inside the loop.
						for (String existing : new HashSet<String>(newList)) {
							if (existing.endsWith(domain)) {
								newList.remove(existing); // remove existing as we have already a more generic domain now
								// This continue only moves to the next existing entry; other
								// entries may also end with the new domain and be removed too.
								continue;
							} else if (domain.endsWith(existing)) {
								// a more generic domain is already listed
								continue nextLine;
							}
						}
						newList.add(domain);
					}
				}
				// Published only after the whole file is read, so readers never see a half-built
				// set.
				emailForwarderDomains = newList;
			}
		} catch (Exception e) {
			// Any read or parse error is printed and swallowed, keeping the old set; the finally
			// block closes both readers registered with the closer.
			e.printStackTrace();
		} finally {
			closer.close();
		}
	}
	
	public static Set<String> searchEmailAddresses(String in) throws Exception {
		return searchEmailAddresses(in, null);
	}
	
	/**
	 * Each token that passes doesItLookLikeEmailAddr is normalized and kept; that check may do a
	 * DNS MX lookup per token. Other tokens are kept, unnormalized, only when onBadInput returns
	 * Boolean.TRUE for them.
	 */
	public static Set<String> searchEmailAddresses(String in, ObjectCallBack<String, Boolean> onBadInput) throws Exception {
		HashSet<String> ss = new HashSet<String>();
		for (String s : PLAIN_TEXT_EMAIL_ADDR_SPLIT.split(in)) {
			if (StringUtil.getInstance().isEmpty(s)) { continue; }
			s = s.trim();
			if (doesItLookLikeEmailAddr(s)) {
				s = normalizeEmailAddr(s);
				ss.add(s);
			} else if (onBadInput != null) {
				if (Boolean.TRUE.equals(onBadInput.get(s))) {
					ss.add(s);
				}
			}
		}
		
		return ss;
	}
	
	/**
	 * Support following formats:<br>
	 * <li>Nick &lt;nick@domain.com&gt;</li>
	 * <li>Nick nick@domain.com</li>
	 * <li>nick@domain.com(Nick)</li>
	 */
	public static Set<EmailReceipient.Impl> toEmailAddresses(final String s, Collection<String> unParsedList) {
		// Empty input gives an immutable empty set, so callers must not add to the result in that
		// case.
		if (StringUtil.getInstance().isEmpty(s)) { return Collections.emptySet(); }
		HashSet<EmailReceipient.Impl> results = new HashSet<EmailReceipient.Impl>();			
		
		final String separators = ",;\n";
		next:for (final String ss : tokenize(s, separators)) {
			if (StringUtil.getInstance().isEmpty(ss)) { continue next; }
			for (EmailAddressPattern p : emailPatterns) {
				EmailReceipient.Impl i = p.parse(ss, unParsedList);
				if (i != null) {
					results.add(i);
					continue next;
				}
			}
			// Tokens no pattern accepts are reported through unParsedList when it is given, and
			// silently dropped otherwise.
			if (unParsedList != null) { unParsedList.add(ss); }
		}
		
		return results;
	}
	
	/**
	 * Get a set of normalized and unique email addresses
	 * @return Set of email addresses
	 */
	public static Set<String> getEmailAddresses(String... addrs) throws Exception {
		// Each argument may hold several addresses; addEmailAddr parses it and adds every
		// recipient, so the set can hold more entries than arguments.
		HashSet<String> al = new HashSet<String>();
		if (addrs != null) {
			for (String addr : addrs) {
				if (StringUtil.getInstance().isEmpty(addr)) { continue; }
				addEmailAddr(al, addr);
			}
		}
		
		return al;
	}
	
	/**
	 * Return email addresses including nick name if possible, then in format of "Nick Name" <nickname@domain.com>
	 * @return the recipient addresses, never null
	 */
	public static Address[] getRecipients(Message m, Message.RecipientType rt) throws MessagingException, UnsupportedEncodingException {
		Address[] recipients;
		try {
			recipients = m.getRecipients(rt);
		} catch (AddressException ae) {
			ArrayList<Address> list = new ArrayList<Address>();
			String[] addrs = m.getHeader(EmailUtils.getHeaderName(rt));
			if (addrs != null) {
				for (String addr : addrs) {
					for (EmailReceipient er : toEmailAddresses(addr, null)) {
						if (!StringUtil.getInstance().isEmpty(er.getNickName())) {
							// Keeps the nickname as the personal part only when one was parsed, so
							// it is not set to an empty string.
							list.add(new InternetAddress(er.getEmail(), er.getNickName()));
						} else {
							list.add(new InternetAddress(er.getEmail()));
						}
					}
				}
			}
			recipients = list.toArray(new Address[list.size()]);
		}
		
		// getRecipients on the message can return null when the header is absent; the shared empty
		// array replaces it.
		if (recipients == null) {
			recipients = EMPTY_ADDRESS_LIST;
		}
		return recipients;
	}
	
	public static Set<String> getRecipients2(Message m, Message.RecipientType rt) throws Exception, UnsupportedEncodingException {
		HashSet<String> coll = new HashSet<String>();
		try {
			// The normal path lower-cases and re-parses each address through
			// getEmailAddresses(Address[]), while the fallback below adds er.getEmail() as parsed.
			coll.addAll(getEmailAddresses(m.getRecipients(rt)));
		} catch (AddressException ae) {
			logger.warn("Unable to parse address?", ae);
			
			String[] addrs = m.getHeader(EmailUtils.getHeaderName(rt));
			if (addrs != null) {
				for (String addr : addrs) {
					for (EmailReceipient er : toEmailAddresses(addr, null)) {
						coll.add(er.getEmail());
					}
				}
			}
		}
		
		return coll;
	}
	
	/**
	 * Only InternetAddress entries are used; other Address types are skipped, and a null array
	 * gives an empty set.
	 */
	public static Set<String> getEmailAddresses(Address[] addrs) throws Exception {
		HashSet<String> al = new HashSet<String>();
		if (addrs != null) {
			for (Address addr : addrs) {
				if (addr instanceof InternetAddress) {
					InternetAddress inet = ((InternetAddress) addr);
					String emailAddr = inet.getAddress();
					emailAddr = emailAddr.toLowerCase().trim();
					addEmailAddr(al, emailAddr);
				}
			}
		}
		
		return al;
	}

	public static void addEmailAddr(Set<String> coll, String addr) throws Exception {
		for (EmailReceipient er : toEmailAddresses(addr, null)) {
			// Adds each parsed recipient's toString form, so the set's string format follows
			// EmailReceipient.Impl.
			coll.add(er.toString());
		}
	}
	
	public static String appendAsComboEmail(String existingEmailAddresses, String newEmailAddr) {
		if (!StringUtil.getInstance().isEmpty(newEmailAddr)) {
			newEmailAddr = newEmailAddr.trim();
			if (existingEmailAddresses == null) { existingEmailAddresses = ""; }
			existingEmailAddresses = existingEmailAddresses.trim();
			if (!containsComboEntry(existingEmailAddresses, newEmailAddr)) {
				if (!StringUtil.getInstance().isEmpty(existingEmailAddresses) && !existingEmailAddresses.endsWith(EMAIL_ADDR_SEPARATOR)) {
					existingEmailAddresses += EMAIL_ADDR_SEPARATOR;
				}
				existingEmailAddresses += newEmailAddr;
			}
		}
		
		return existingEmailAddresses;
	}
	
	private static boolean containsComboEntry(String combo, String addr) {
		for (String s : combo.split(EMAIL_ADDR_SEPARATOR)) {
			if (s.trim().equals(addr)) { return true; }
		}
		return false;
	}
	
	/**
	 * Returns one element of a HashSet, so with several addresses in s which one comes back is not
	 * fixed; nothing parsed throws NoSuchElementException after logging.
	 */
	public static EmailReceipient toEmailAddress(String s) {
		try {
			return toEmailAddresses(s, null).iterator().next();
		} catch (NoSuchElementException nee) {
			logger.warn("Failed to parse email address: |" + s + "|");
			throw nee;
		}
	}
	
	public static Set<InternetAddress> toEmailAddresses2(String s) throws Exception {
		HashSet<InternetAddress> results = new HashSet<InternetAddress>();
		for (EmailReceipient er : toEmailAddresses(s, null)) {
			if (StringUtil.getInstance().isEmpty(er.getNickName())) {
				// The single-argument constructor parses the address and throws AddressException
				// when it is malformed.
				results.add(new InternetAddress(er.getEmail()));
			} else {
				results.add(new InternetAddress(er.getEmail(), er.getNickName()));
			}
		}
		
		return results;
	}

	public static Set<String> toEmailAddresses3(String s) throws Exception {
		Set<String> ss = new HashSet<String>();
		for (InternetAddress ia : toEmailAddresses2(s)) {
			ss.add(ia.getAddress());
		}
		
		return ss;
	}
	
	public static String toFormattedAddr(EmailReceipient er) {
		if (StringUtil.getInstance().isEmpty(er.getNickName())) {
			return er.getEmail();
		} else {
			// Produces the "Nick" <address> form; without a nickname only the bare address is
			// returned.
			return "\"" + er.getNickName() + "\" <" + er.getEmail() + ">";
		}
	}

	public static String toFormattedAddr(Collection<? extends EmailReceipient> list) {
		StringBuffer sb = new StringBuffer();
		boolean first = true;
		for (EmailReceipient er : list) {
			if (first) {
				first = false;
			} else {
				// Separator goes before every entry but the first, so the result has no leading or
				// trailing ", ".
				sb.append(", ");
			}
			sb.append(toFormattedAddr(er));
		}
		
		return sb.toString();
	}
	
	/**
	 * searchFrom always moves past each separator found, while from, the start of the current
	 * item, moves only when the quotes before that separator are balanced, so a quoted separator
	 * joins the items around it. The final remainder is always added even when empty, and
	 * toEmailAddresses skips empties.
	 */
	private static ArrayList<String> tokenize(String s, String tokens) {
		ArrayList<String> items = new ArrayList<String>();
		int searchFrom = 0;
		int from = searchFrom;
		int i;
		while (true) {
			i = findFirstToken(s, searchFrom, tokens);
			if (i < 0) { break; }
			
			boolean balancedQuotes = true;
			// An odd number of double quotes between from and the separator means it sits inside a
			// quoted name.
			if ((countOccurance(s, from, i, '\"') % 2) != 0) {
				balancedQuotes = false;
			}
			// single quotes only count when they start a word, e.g.:
			// Some <a@mail.example>, 'Name' <b@mail.example>
			String partial = s.substring(from, i);
			if (partial.matches(".*\\s'.*") || partial.matches("^'.*")) {
				if ((countOccurance(s, from, i, '\'') % 2) != 0) {
					balancedQuotes = false;
				}
			}
			
			if (balancedQuotes) {
				String ss = s.substring(from, i).trim();
				if (!StringUtil.getInstance().isEmpty(ss)) {
					items.add(ss);
				}
				from = i + 1;
			}
			
			searchFrom = i + 1;
		}
		
		items.add(s.substring(from).trim());
		return items;
	}
	
	/**
	 * Returns the smallest index at or after from of any separator character, or -1 when none
	 * occurs.
	 */
	private static int findFirstToken(String s, int from, String tokens) {
		int firstIndex = -1;
		for (char c : tokens.toCharArray()) {
			int i = s.indexOf(c, from);
			if (i >= 0 && (firstIndex < 0 || i < firstIndex)) {
				firstIndex = i;
			}
		}
		
		return firstIndex;
	}
	
	private static int countOccurance(String s, int from, int to, char c) {
		int count = 0;
		for (int i = from; i < to; i++) {
			if (s.charAt(i) == c) { count++; }
		}
		
		return count;
	}
	
	public static int compare(String addr1, String addr2) {
		return EMAIL_ADDR_COMPARATOR.compare(addr1, addr2);
	}
	
	public static ObjectPair<String, String> splitUserDomain(String addr) {
		String s = getEmailDomain(addr);
		if (s == null) { s = addr; }
		if (s.length() >= (addr.length() -1)) {
			return new ObjectPair<String, String>(null, s);
		}
		return new ObjectPair<String, String>(addr.substring(0, addr.length() - s.length() - 1), s);
	}
	
	
	/**
	 * Uses the first '@' and needs at least one character after it, so null, "bob" and "bob@" give
	 * null.
	 */
	public static String getEmailDomain(String addr) {
		if (addr == null) { return addr; }
		addr = normalizeEmailAddr(addr);
		
		int i = addr.indexOf(EMAIL_AT);
		if (i >= 0 && i < (addr.length() - 1)) {
			return addr.substring(i + 1);
		}
		return null;
	}

	/**
	 * Get the address of "From" of the given email
	 */
	public static String getFrom(Message m) throws Exception {
		return getFrom(m, false);
	}
	
	/**
	 * Get the address of "From" of the given email, optionally including the nick name
	 */
	public static String getFrom(Message m, boolean includingNickName) throws Exception {
		// Falls back to the raw "From" header when JavaMail rejects it; a recovered address is
		// returned as it is, without nickname even when includingNickName is true.
		Address[] fromAddrs = null;
		try {
			fromAddrs = m.getFrom();
		} catch (AddressException ae) {
			String fromHeader = EmailUtils.getFirstHeader(m, "From");
			if (!StringUtil.getInstance().isEmpty(fromHeader)) {
				String recovered = forceGrabEmailAddr(fromHeader);
				if (!StringUtil.getInstance().isEmpty(recovered)) {
					logger.debug("Recovered from problematic from address as: | "
									+ recovered + "|, using from header: |" + fromHeader + "|", ae);
					return recovered;
				}
			}
			// Recovery failed, so fromAddrs stays null and the method returns null below.
			logger.warn("Problematic from address? Unable to recover", ae);
		}
		
		if (fromAddrs != null && fromAddrs.length > 0) {
			for (Address address : fromAddrs) {
				try {
					String email;
					if (address instanceof InternetAddress) {
						if (includingNickName) {
							// With includingNickName an InternetAddress returns its full form at
							// once, skipping the re-parse below.
							return ((InternetAddress) address).toString();
						} else {
							email = ((InternetAddress) address).getAddress();
						}
					} else {
						email = address.toString();
					}
					// The first address that re-parses wins; a failure is logged and the next one
					// is tried.
					return toEmailAddress(email).getEmail();
				} catch (Exception e) {
					logger.warn("Failed to parse FROM email address: |" + address + "|");
				}
			}
			logger.warn("All FROM address failed to parse?");
			// When every address fails, the first one's raw string form is returned, never null.
			return fromAddrs[0].toString();
		}
		
		logger.warn("No from address at all?");
		return null;
	}
	
	public static String getUserPart(String addr) {
		if (addr == null) { return addr; }
		addr = normalizeEmailAddr(addr);
		
		int i = addr.indexOf(EMAIL_AT);
		if (i >= 0 && i < (addr.length() - 1)) {
			return addr.substring(0, i);
		}
		return null;
	}
	
	/**
	 * Each configured entry is compared with str both ignoring case and as a regular expression
	 * matched against the whole string; a null str is never listed.
	 */
	private static boolean isInConfiguredList(String configName, String str) {
		List<String> s = PCNGConfig.getInstance().getConfigAsArray(configName);
		if (s.size() > 0) {
			for (String ss : s) {
				if (str != null && (str.equalsIgnoreCase(ss) || str.matches(ss))) {
					return true;
				}
			}
		}
		return false;
	}
	
	/**
	 * An address without a usable '@' has a null domain and so is never reported as banned.
	 */
	public static boolean isBannedEmailDomains(String email) {
		String emailDomain = getEmailDomain(email);
		return isInConfiguredList("quavibex.register.banned.email.domains", emailDomain);
	}
	
	public static boolean isQuavibexDomain(String emailDomain) {
		if (!StringUtil.getInstance().isEmpty(emailDomain)) {
			return emailDomain.toLowerCase().endsWith(QUAVIBEX_COM);
		}
		return false;
	}
	
	public static boolean isQuavibexDomainEmailAddr(String addr) {
		return isQuavibexDomain(getEmailDomain(addr));
	}
	
	/**
	 * A domain counts as public when it is on the banned list or on the trusted public list.
	 */
	public static boolean isPublicEmailDomains(String emailDomain) {
		return isInConfiguredList("quavibex.register.banned.email.domains", emailDomain)
				|| isInConfiguredList("quavibex.register.trusted.public.email.domains", emailDomain);
	}
	
	/**
	 * When the config switch is off every domain is valid with no DNS traffic; otherwise it needs
	 * at least one MX record, and lookup errors reach the caller.
	 */
	public static boolean isValidEmailDomain(String emailDomain) throws Exception {
		if (!PCNGConfig.getInstance().getConfigAsBoolean("quavibex.enable.email.domain.check", true)) {
			return true;
		}
		
		List<String> l = DNSUtils.digMX(emailDomain);
		return l != null && l.size() > 0;
	}
	
	public static String normalizeEmailAddr(String email) {
		return PCNGUtil.normalizeDNSName(email);
	}
	
	public static String normalizeEmailDomain(String emailDomain) {
		return normalizeEmailAddr(emailDomain);
	}
	
	/**
	 * Wraps the normalized address in '%' for a SQL LIKE search, adding each only if missing. A
	 * null input stays null and an empty input gives "".
	 */
	public static String wrapFuzzySearchEmailAddr(String email) {
		if (email == null) { return null; }
		if (StringUtil.getInstance().isEmpty(email)) { return ""; }
		email = normalizeEmailAddr(email);
		if (!email.startsWith("%")) {
			email = "%" + email;
		}
		if (!email.endsWith("%")) {
			email = email + "%";
		}
		
		return email;
	}
	
	public static boolean doesItLookLikeEmailAddr(String s) {
		if (StringUtil.getInstance().isEmpty(s)) { return false; }
		Matcher matcher = EMAIL_ADDR_PATTERN.matcher(s);
		if (matcher.matches()) {
			return true;
		}
		
		matcher = EMAIL_ADDR_PATTERN_EXT.matcher(s);
		if (matcher.matches()) {
			String domain = matcher.group(2);
			try {
				if (isValidEmailDomain(domain)) {
					return true;
				} else {
					return false;
				}
			} catch (Exception e) {
				e.printStackTrace();
				return false;
			}
		}
		
		return false;
	}

	/*
	 * Same as {@link #toTranscriberAddr(String)}.
	 */
	public static String getCustomEmailAddr(String email) {
		return toTranscriberAddr(email);
	}
	
	public static String getCustomForwarderDomain(String email) {
		String e = email.toLowerCase();
		int i = e.indexOf(EMAIL_AT);
		e = e.substring(i + 1);
		
		for (String s : emailForwarderDomains) {
			if (s.toLowerCase().endsWith(e)) {
				return s;
			}
		}
		
		return null;
	}
	
	public static boolean isLikelyQuavibexCustomEmailAddr(String email) {
		if (!isQuavibexDomainEmailAddr(email)) { return false; }
		return isLikelyCustomEmailAddr(email);
	}
	
	public static boolean isLikelyCustomEmailAddr(String email) {
		return getUnParsedCustomAddr(email) != null;
	}
	
	public static String toTranscriberAddr(String email) {
		if (doesItLookLikeEmailAddr(email) || getSMSTarget(email) != null) {
			String defaultDomain = threadLocalDefaultEmailForwarderDomain.get();
			if (StringUtil.getInstance().isEmpty(defaultDomain)) {
				defaultDomain = QUAVIBEX_COM;
			}
			
			String domain = PCNGConfig.getInstance().getConfig("quavibex.transcribe.by.email.domain");
			if (StringUtil.getInstance().isEmpty(domain)) {
				domain = defaultDomain;
			}
			
			// The subscriber's own forwarder domain replaces the relay domain only when no config
			// value overrode the default, and only if forwarder domains are loaded and a
			// subscriber is set on this thread.
			if (defaultDomain.equals(domain) && emailForwarderDomains.size() > 0) {
				SubscriberBO sbo = PCNGConfig.getThreadLocalSubscriber();
				if (sbo != null) {
					String customDomain = getCustomForwarderDomain(sbo.getEmail());
					if (customDomain != null) {
						domain = customDomain;
					}
				}
			}
			
			return email.replaceAll(EMAIL_AT, EMAIL_AT_REPLACEMENT) + EMAIL_AT + domain;
		}
		return null;
	}

	/**
	 * A new InternetAddress is built, keeping the personal part, only when mapping changed the
	 * address; otherwise the same object comes back.
	 */
	public static InternetAddress mapCustomAddrToRealAddr(InternetAddress email) throws Exception {
		String s = mapCustomAddrToRealAddr(email.getAddress());
		if (!s.equals(email.getAddress())) {
			email = new InternetAddress(s, email.getPersonal());
		}
		return email;
	}

	public static String getUnParsedCustomAddr(String email) {
		for (Pattern p : CUSTOM_ADDR_PATTERNS) {
			Matcher m = p.matcher(email);
			if (m.matches()) {
				return m.group(1);
			}
		}
		return null;
	}
	
	/**
	 * Only addresses in the own domain whose user part fits a relay pattern are mapped; the first
	 * candidate from visitUnMappedEmailAddresses is taken, and with none the input comes back
	 * unchanged, as the holder starts with it.
	 */
	public static String mapCustomAddrToRealAddr(String email) throws Exception {
		if (isQuavibexDomainEmailAddr(email)) {
			String unparsedAddr = getUnParsedCustomAddr(email);
			if (unparsedAddr != null) {
				final ObjectHolder<String> al = new ObjectHolder<String>(email);
				visitUnMappedEmailAddresses(unparsedAddr, new Visitor_WithException<String>() {
					public boolean visit(String t) throws Exception {
						al.value = t;
						// Returning false stops the visit after the first candidate, the split at
						// the last underscore.
						return false;
					}
				});
				email = al.value;
			}
		}
		
		return email;
	}
	
	public static void visitUnMappedEmailAddresses(InternetAddress ia, Visitor_WithException<String> visistor) throws Exception {
		visitUnMappedEmailAddressesFromFullAddr(ia.getAddress(), visistor);
	}
	
	public static void visitUnMappedEmailAddressesFromFullAddr(String unMappedAddrFullAddr, Visitor_WithException<String> visistor)
																																																					throws Exception {
		visitUnMappedEmailAddresses(getUnParsedCustomAddr(unMappedAddrFullAddr), visistor);
	}
	
	public static void visitUnMappedEmailAddresses(String unMappedAddr, Visitor_WithException<String> visistor) throws Exception {
		if (StringUtil.getInstance().isEmpty(unMappedAddr)) { return; }
		if (unMappedAddr.indexOf(EMAIL_AT) >= 0) { return; }
		
		int fromIndex = unMappedAddr.length() - 1;
		
		for (;;) {
			int i = unMappedAddr.lastIndexOf(EMAIL_AT_REPLACEMENT, fromIndex);
			// An underscore at index 0 would leave an empty user part, so the search stops there
			// too.
			if (i <= 0) { break; }
			String email = unMappedAddr.substring(0, i) + EMAIL_AT
					+ unMappedAddr.substring(i + EMAIL_AT_REPLACEMENT.length()).toLowerCase();
			if (!visistor.visit(email)) {
				break;
			}
			fromIndex = i - 1;
		}
	}

	/**
	 * Each reference found by PCNGUtil.replaceRef is looked up as config key "email.<ref>".
	 */
	public static String replaceRefAddr(String email) {
		return PCNGUtil.replaceRef(email, new ObjectCallBack<String, String>() {
			public String get(String ref) throws Exception {
				return PCNGConfig.getInstance().getConfig(EMAIL_ADDR_REF_LEAD + "." + ref);
			}
		});
	}

	public static InternetAddress replaceRefAddr(InternetAddress email) {
		String s = replaceRefAddr(email.getAddress());
		// The address is rebuilt, keeping the personal part, only when the replacement differs
		// other than in case.
		if (!email.getAddress().equalsIgnoreCase(s)) {
			try {
				email = new InternetAddress(s, email.getPersonal());
			} catch (UnsupportedEncodingException e) {
				throw new RuntimeException(e);
			}
		}
		return email;
	}
	
	/**
	 * A personal part that just repeats the address, ignoring case and outer spaces, is not a real
	 * name.
	 */
	public static boolean isContainingRealPersonal(InternetAddress ia) {
		String personal = ia.getPersonal();
		if (StringUtil.getInstance().isEmpty(personal)) { return false; }
		return !personal.trim().equalsIgnoreCase(ia.getAddress());
	}

	/**
	 * "Last, First" is tried before "First Rest", e.g. "Doe, John" sets first name John and last
	 * name Doe, while "John Q Doe" sets John and "Q Doe". A personal part with no space returns
	 * false and leaves pbo unchanged.
	 */
	public static boolean copyNames(InternetAddress ia, PersonBOFace pbo) {
		{
			String personal = ia.getPersonal();
			if (StringUtil.getInstance().isEmpty(personal)) { return false; }
			{
				Pattern p = Pattern.compile("([^,]+), (.*)");
				Matcher m = p.matcher(personal);
				if (m.matches()) {
					pbo.setFirstName(m.group(2));
					pbo.setLastName(m.group(1));
					return true;
				}
			}
			{
				Pattern p = Pattern.compile("([^\\s]+) (.*)");
				Matcher m = p.matcher(personal);
				if (m.matches()) {
					pbo.setFirstName(m.group(1));
					pbo.setLastName(m.group(2));
					return true;
				}
			}
		}
		return false;
	}
	
	public static String inferEmailDomainFromCompanyUrl(String url) {
		if (!StringUtil.getInstance().isEmpty(url)) {
			final Pattern p = Pattern.compile("^\\w+://([^\\/]+)(/.*|$)");
			final Matcher m = p.matcher(url);
			if (m.matches()) {
				String s = m.group(1);
				String[] ss = s.split("\\.");
				return ss[ss.length-2] + "." + ss[ss.length-1];
			}
		}
		
		return null;
	}
	
	/**
	 * Accepts "sms:<number>" or exactly "sms@<digits>", case-insensitive after trimming; the
	 * result is whatever TelephoneNumber.normalizeNorthAmericanPhoneNumber returns for the number
	 * part.
	 */
	public static String getSMSTarget(String smsUrl) {
		if (StringUtil.getInstance().isEmpty(smsUrl)) { return null; }
		smsUrl = smsUrl.trim().toLowerCase();
		if (smsUrl.startsWith(SMS_PROTOCOL_COLON)) {
			String s = smsUrl.substring(SMS_PROTOCOL_COLON.length());
			return TelephoneNumber.normalizeNorthAmericanPhoneNumber(s);
		} else {
			Matcher m = SMS_PROTOCOL_AT.matcher(smsUrl);
			if (m.matches()) {
				return TelephoneNumber.normalizeNorthAmericanPhoneNumber(m.group(1));
			}
		}

		return null;
	}

	/**
	 * The thread's previous value is restored in finally, so nested calls and exceptions leave the
	 * outer default in place.
	 */
	public static <T> T wrap4EmailForwardDomain(String emailDomain, Executable_WithReturn<T> e) throws Exception {
		String old = threadLocalDefaultEmailForwarderDomain.get();
		threadLocalDefaultEmailForwarderDomain.set(emailDomain);
		try {
			return e.run();
		} finally {
			threadLocalDefaultEmailForwarderDomain.set(old);
		}
	}
	
	/**
	 * Mask the user part of the email address(es), keeping only its first and last characters
	 */
	public static String toPrivacyValue(String emailAddr){
		// Text without '@' is returned as is, since there is no user part to mask.
		if (StringUtil.getInstance().isEmpty(emailAddr) || !emailAddr.contains(EMAIL_AT)){
			return emailAddr;
		} else {
			// supports combo email addresses
			final ComboEmailAddrs cea = new ComboEmailAddrs();
			try {
				ComboEmailAddrsUtil.parseComboMailTo(emailAddr, new EmailAddressReceiver.AbstractEmailAddressReceiver() {
					@Override
					public boolean receive(EmailTargetType addrType, String addr)throws Exception {
						int index_EmailAt = addr.indexOf(EMAIL_AT);
						String user = addr.substring(0, index_EmailAt);
						
						final int unmaskedBorder = 1;
						final int unmaskedTotalLen = unmaskedBorder*2;
						
						if (user.length() > unmaskedTotalLen) {
							StringBuilder maskedAddr = new StringBuilder();
							maskedAddr.append(addr.subSequence(0, unmaskedBorder));
							for (int j=0; j<user.length() - unmaskedTotalLen; j++) {
								maskedAddr.append("_");
							}
							maskedAddr.append(user.substring(user.length()-unmaskedBorder));
							maskedAddr.append(addr.substring(index_EmailAt));
							
							cea.add(maskedAddr.toString(), addrType);
						}else {
							cea.add(addr, addrType);
						}
						return true;
					}
				});
			} catch (Exception e) {
				// Parse errors from the combo parser are rethrown unchecked, since this method
				// declares no exceptions.
				throw new RuntimeException(e);
			}
			return cea.toString();
		}
	}
	
	/**
	 * Merges the additional combo string into the existing one entry by entry, keeping each
	 * entry's target type; when either side is empty the other is returned as it is.
	 */
	public static String addEmailAddr(String existings, final String additionalEmailAddrs) throws Exception{
		if (StringUtil.getInstance().isEmpty(additionalEmailAddrs)) { return existings; }
		if (StringUtil.getInstance().isEmpty(existings)) { return additionalEmailAddrs; }
		final ComboEmailAddrs existingCombo = ComboEmailAddrs.from(existings);
		ComboEmailAddrsUtil.parseComboMailTo(additionalEmailAddrs, new EmailAddressReceiver.AbstractEmailAddressReceiver() {
			@Override
			public boolean receive(EmailTargetType addrType, String addr) throws Exception {
				existingCombo.add(addr, addrType);
				return true;
			}
		});
		
		return existingCombo.toString();
	}
	
	/**
	 * No initializer on purpose: the static block above sets this pattern, and an initializer here
	 * would run after that block and replace its value.
	 */
	private static Pattern PLAIN_TEXT_EMAIL_ADDR_SPLIT;
	
	public static String forceGrabEmailAddr(String addrHeader) {
		if (!StringUtil.getInstance().isEmpty(addrHeader)) {
			Pattern p = Pattern.compile("^[^<]*<([^>]+)>$");
			Matcher m = p.matcher(addrHeader);
			if (m.matches()) {
				addrHeader = m.group(1);
				addrHeader = addrHeader.replaceAll("\\s",
													PCNGConfig.getInstance().getConfig(
															"quavibex.replace.invalid.email.addr.char.as", "-"));
				return addrHeader;
			}
		}
		
		return null;
	}
}
