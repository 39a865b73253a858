/*
 * Builds outgoing mail and delivers it over SMTP through JavaMail, failing over across several
 * configured SMTP hosts. _sendMail_step1 resolves SMTP properties for a host index, opens a
 * Session and merges the recipients. toMimeMessage2 then assembles the MIME body and headers and,
 * when enabled, applies S/MIME signing and encryption. doSend lets registered CustomEmailSenders
 * claim recipients and hands the rest to Transport. A failed SMTP send is retried in a background
 * job that walks the host list, skipping hosts with recent connection failures recorded in
 * mailHostIndex2FailedStats; a host that succeeds becomes the default for new sends for about ten
 * minutes. Separately, static helpers expand ${bean.property} placeholders in mail templates.
 */
package com.fenvaza.util;

import com.fenvaza.businessobjects.Mail;
import com.fenvaza.businessobjects.UserInteractionTarget;
import com.fenvaza.businessobjects.faces.EmailReceipient;
import com.fenvaza.emailling.ComboEmailAddrs;
import com.fenvaza.util.email.EmailAddrUtils;
import com.fenvaza.util.os.CommandRunnerUtil;
import com.fenvaza.util.restarters.RestartChecker;
import com.fenvaza.util.restarters.RestartManager;
import com.sun.mail.smtp.SMTPAddressFailedException;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.Reader;
import java.net.NoRouteToHostException;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.net.URLEncoder;
import java.security.Security;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import javax.activation.DataHandler;
import javax.activation.DataSource;
import javax.activation.FileDataSource;
import javax.mail.Address;
import javax.mail.Authenticator;
import javax.mail.BodyPart;
import javax.mail.Message;
import javax.mail.MessagingException;
import javax.mail.Part;
import javax.mail.PasswordAuthentication;
import javax.mail.Session;
import javax.mail.Transport;
import javax.mail.internet.AddressException;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeBodyPart;
import javax.mail.internet.MimeMessage;
import javax.mail.internet.MimeMultipart;

import net.markenwerk.utils.mail.smime.SmimeKey;
import net.markenwerk.utils.mail.smime.SmimeKeyStore;
import net.markenwerk.utils.mail.smime.SmimeUtil;

import org.apache.commons.beanutils.BeanUtils;
import org.apache.log4j.Logger;
import org.bouncycastle.jce.provider.BouncyCastleProvider;

/**
 * A single eagerly created instance is obtained through getInstance. Listeners, custom senders and
 * per-host failure stats live on that instance, while the send counter and the default host index
 * are static.
 */
public class EmailService implements EmailServiceFace {
	
    private static final Logger logger = Logger.getLogger(EmailService.class);
    public static final String SUPPORT_EMAIL = "support@mailer.example";
    public static final String OPERATION_MONITOR_EMAIL = "critical@mailer.example";
	public static final String HEADER_MESSAGE_ID = "Message-ID";
	/**
	 * A subject equal to this marker counts as no subject, and toMimeMessage2 then sets no Subject
	 * header at all.
	 */
	public static final String NO_SUBJECT_LINE = "Quavibex.No.Subject";
	private static final String SMTP_HOST = "mail.smtp.host";
	private static final String SMTP_PORT = "mail.smtp.port";
	/**
	 * Prefix of the shared SMTP config keys; getNSmtpHosts reads the host count from this prefix
	 * plus number.of.smtp.
	 */
	public static final String SHARED_MAIL_CONFIG_START = "mail.";
	/**
	 * addSmtpProperties records, under this key in the session properties, the host index those
	 * properties were built for. getMailHostIndex(BuildMailSession) parses it back when counting
	 * failures and choosing the next host.
	 */
	private static final String MAILHOST_INDEX = "quavibex.mail.host.index";

	private static final EmailService instance = new EmailService();
	
	/**
	 * Incremented by each getMailProps call; the value read just afterwards becomes part of
	 * generated Message-IDs.
	 */
	private static long mailSendCount = 0;
	/**
	 * Host index that last succeeded after a failover. getMailProps starts new sends from it and
	 * resets it to 0 once the time in the field below is more than ten minutes old.
	 */
	private static int defaultMailHostIndex = 0;
	private static long defaultMailHostIndexChangedTime = 0;
	/**
	 * Instance creation time; together with the send counter and the current time it keeps
	 * generated Message-IDs distinct across restarts.
	 */
	private long startTime = System.currentTimeMillis();
	/**
	 * Registered with RestartManager in the constructor and used by sendMail to run sends that
	 * reach beyond own addresses.
	 */
	private RestartChecker.TrackLastRunRestartChecker lastSendTracker;
	/**
	 * Each listener is called after a successful doSend with the final MimeMessage. Because this
	 * is a set, adding the same listener twice registers it once.
	 */
	private HashSet<CallBack2<MimeMessage>> emailSentListeners = new HashSet<CallBack2<MimeMessage>>();
	/**
	 * Tried in insertion order for each recipient; the first one that returns true claims that
	 * recipient.
	 */
	private ArrayList<CustomEmailSender> customEmailSenders = new ArrayList<CustomEmailSender>();
	/**
	 * Per-host connection failure trackers keyed by host index. onSendFailure creates entries
	 * lazily, and the retry loop reads them when it picks a host.
	 */
	private Map<Integer, StatsTracker> mailHostIndex2FailedStats = Collections.synchronizedMap(new HashMap<Integer, StatsTracker>());
	
	/**
	 * Session over the JVM system properties, set up once by the static block at the end of the
	 * class.
	 */
	private static Session dummyMailSession;

	/**
	 * Returns the builder set on the current thread, or null if none was set on it.
	 */
	public static EmailBuilder getLocalEmailBuilder() {
		return localEmailBuilder.get();
	}

	public static void setLocalEmailBuilder(EmailBuilder eb) {
		localEmailBuilder.set(eb);
	}

	public static EmailService getInstance(){
		return instance;
	}

	private EmailService(){
		// The one-hour value, 60 * 60 * 1000 ms, is passed to
		// setForceRestartIfLastRequestOlderThanMS; registering the tracker lets RestartManager
		// check it.
		lastSendTracker = new RestartChecker.TrackLastRunRestartChecker("EmailService", 60000, false).setForceRestartIfLastRequestOlderThanMS(60 * 60 * 1000);
		RestartManager.getInstance().add(lastSendTracker);
	}
	
	public void addSentListener(CallBack2<MimeMessage> l) {
		this.emailSentListeners.add(l);
	}
	
	public void addCustomEmailSender(CustomEmailSender sender) {
		this.customEmailSenders.add(sender);
	}
	
	/**
	 * Uses the no_track target, which makes addLinkTracking and the body-constructor path skip
	 * link rewriting.
	 */
	public void sendMailNoTrack(String to, String subject, String content) throws Exception {
		sendMail(new UserInteractionTarget("no_track"), to,  subject, content);
	}
	
	public void sendMail(UserInteractionTarget track, String to, String subject, String content) throws Exception {
		sendMail(track, null , to, subject, content);
	}
	
	public void sendMail(UserInteractionTarget track, String to, String subject, String content, boolean plainText) throws Exception {
		sendMail(track, null , to, subject, content, plainText);
	}
	
	public void sendMail(UserInteractionTarget track, String from, String to, String subject, String content) throws Exception {
		sendMail(track, from, to, subject, content, null);
	}
	
	/**
	 * An empty from falls back to SUPPORT_EMAIL. The to string may hold several addresses, and
	 * EmailAddrUtils parses each into the address list. A null plainText leaves the content type
	 * as Mail sets it by default, while true or false forces plain text or HTML.
	 */
	public void sendMail(UserInteractionTarget track, String from, String to, String subject, String content, Boolean plainText) throws Exception {
		Mail mail = new Mail(track);
		if(!StringUtil.getInstance().isEmpty(from)) {
			mail.setFrom(from);
		} else {
			mail.setFrom(SUPPORT_EMAIL);
		}
		for (InternetAddress addr : EmailAddrUtils.toEmailAddresses2(to)) {
			mail.addTo2(addr);
		}
		mail.setSubject(subject);
		mail.setContent(content);
		if(plainText!=null) {
			if(plainText.booleanValue()) {
				mail.setAsPlainText();
			} else {
				mail.setAsHtml();
			}
		}
		sendMail(mail);
	}
	
	@Override
	public void sendMail(Mail mail){
		sendMail(mail, null, null);
	}
	
	public void sendMail(final Mail mail, ObjectCallBack<Integer, Boolean> onSendFailure){
		sendMail(mail, null, onSendFailure);
	}
	
	/**
	 * The session and recipients are built first, so address errors surface here as a
	 * RuntimeException wrapping the cause. If every recipient passed
	 * AccountUtil.isQuavibexOwnEmail, delivery starts directly from this call; otherwise it goes
	 * through lastSendTracker.runAsync.
	 */
	public void sendMail(final Mail mail, final CallBack<Boolean> afterSent, final ObjectCallBack<Integer, Boolean> onSendFailure) {
		try {				
			final BuildMailSession buildMailSession = _sendMail_step1(mail);
			if (buildMailSession.toQuavibexOnly) {
				_sendMail(mail, afterSent, buildMailSession, onSendFailure);
			} else {
				// runAsync receives this holder. If it holds a callback when the send completes,
				// that callback gets the same result after afterSent, even when afterSent throws,
				// because of the finally below.
				final ObjectHolder<CallBack<Object>> invokeOnFinishReceiver = new ObjectHolder<CallBack<Object>>();
				CallBack<Boolean> myAfterSent = new CallBack<Boolean>() {
					public void onCallBack(Boolean src) {
						try {
							if (afterSent != null) {
								afterSent.onCallBack(src);
							}
						} finally {
							if (invokeOnFinishReceiver.value != null) {
								invokeOnFinishReceiver.value.onCallBack(src);
							}
						}
					}					
				};
				lastSendTracker.runAsync(new Executable() {
					public void run() throws Exception {
						_sendMail(mail, myAfterSent, buildMailSession, onSendFailure);
					}
				}, invokeOnFinishReceiver);
			}
		} catch (Exception e1) {
			throw new RuntimeException(e1);
		}
	}
	
	/**
	 * Replaces every character other than a letter, digit, underscore, dot or hyphen with an
	 * underscore. For example, "my file(1).pdf" becomes "my_file_1_.pdf". Null passes through
	 * unchanged.
	 */
	public static String getSafeAttachmentName(String s) {
		if (s != null) {
			s = s.replaceAll("[^A-Za-z0-9_\\.\\-]", "_").trim();
		}
		return s;
	}
	
	/**
	 * When true, addSmtpProperties looks up SMTP keys with the .tls suffix unless
	 * quavibex.enforce.delivery.transport.security is false.
	 */
	public static boolean isEmailTransportSecurityEnforced() {
		return PCNGConfig.getInstance().getConfigAsBoolean("quavibex.enforce.transport.security", false)
				|| ConfigConsts.isHIPPAAccount();
	}
	
	/**
	 * Pings the configured hosts in index order and returns true at the first that answers; each
	 * unreachable host adds a note to logMsg. The loop stops when getMailHostIndex wraps (index
	 * below i) or when a host key is empty. With 3 hosts it checks i = 0, 1 and 2, then breaks at
	 * i = 3, where the index is 0.
	 */
	public static boolean verifySMTPReachability(StringBuilder logMsg) throws Exception {
		for (int i = 0 ;; i++) {
			int mailhostIndex = getMailHostIndex(i);
			if (mailhostIndex < i) { break; }
			String config = SHARED_MAIL_CONFIG_START + "smtp.host";
			config = appendMailHostIndex(config, mailhostIndex);
			String smtpHost = PCNGConfig.getInstance().getConfig(config);
			if (!StringUtil.getInstance().isEmpty(smtpHost)) {
				if(CommandRunnerUtil.executeCmd(ExternalCmd.fromAbsoluteSafeCmd("ping -c 1 " + smtpHost)) == 0) {
					return true;
				} else {
					logMsg.append("Unable to ping smtp host " + smtpHost + ".");
					continue;
				}
			} else {
				// no more smtp host
				break;
			}
		}
		return false;
	}
	
	/**
	 * Index 0 keeps the base key and higher indexes get a one-based suffix. For example,
	 * mail.smtp.host with index 1 becomes mail.smtp.host.2, and with index 2 it becomes
	 * mail.smtp.host.3.
	 */
	private static String appendMailHostIndex(String config, int mailhostIndex) {
		if (mailhostIndex > 0) {
			config = config + "." + (mailhostIndex + 1);
		}
		return config;
	}


	/**
	 * Fills props with the host and port for mailHostIndex, copies any other mail.smtp.* config,
	 * and finally stores the index under MAILHOST_INDEX. The retry loop calls this again on the
	 * same props, overwriting host, port and index for the new host. With enableRemote false, a
	 * host key with a .local suffix, when set, replaces the resolved host.
	 */
	private void addSmtpProperties(Mail mail, Properties props, int mailHostIndex, boolean enableRemote, boolean forceLog) throws Exception {
		String fromDomain = null;
		if (mail != null) {
			// getSmtpConfigValue uses the first parsed sender address, lowercased, as an extra key
			// suffix. It stays null when there is no parsable sender.
			Set<EmailReceipient.Impl> parsed = EmailAddrUtils.toEmailAddresses(mail.getFrom(), null);
			if (parsed != null && parsed.size() > 0) {
				fromDomain = parsed.iterator().next().getEmail().toLowerCase();
			}
		}
		String additionalSuffix = null;
		if (isEmailTransportSecurityEnforced() 
				&& PCNGConfig.getInstance().getConfigAsBoolean("quavibex.enforce.delivery.transport.security", true)) {
			// When security is enforced, every SMTP lookup uses the .tls keys, unless
			// quavibex.enforce.delivery.transport.security is false.
			additionalSuffix = "tls";
		}

		final String[] propertyList = new String[] {
				SMTP_HOST
				, SMTP_PORT
		};
		for (int propIndex = 0; propIndex < propertyList.length; propIndex++) {
			String origPropName = propertyList[propIndex]; 
			ObjectHolder<String> propName = new ObjectHolder<String>();
			String v = getSmtpConfigValue(origPropName, mailHostIndex, additionalSuffix, fromDomain, propName);

			// A secondary host with no value of its own inherits the index-0 value; for example,
			// an unset mail.smtp.port.2 falls back to mail.smtp.port.
			if (StringUtil.getInstance().isEmpty(v) && mailHostIndex > 0) {
				v = getSmtpConfigValue(origPropName, 0, additionalSuffix, fromDomain, propName);
				logger.debug("Fail back to default smtp config value for " + origPropName + "=" + v + "  (from configured " + propName + ")");
			}
			
			if (v != null) {
				if (SMTP_HOST.equals(origPropName) && !enableRemote) {
					// propName holds the base key that the lookup used, so the .local key follows
					// the same index and tls choice, for example mail.smtp.host.2.local.
					propName.value += ".local";
					String localv = PCNGConfig.getInstance().getConfig(propName.value);
					if (!StringUtil.getInstance().isEmpty(localv)) {
						logger.warn("Using local value " + localv + " from property " + propName + ", instead of remote " + v);
						v = localv;
					}					
				}
				props.setProperty(origPropName, v);
 
				if (forceLog) {
					logger.warn("Use " + origPropName + "=" + v + "  (from configured " + propName + ")");
				}
				
			}
		}
		for (String k : PCNGConfig.getInstance().getAllKnownPropNames()) {
			// The prefix is mail.smtp., which is SMTP_HOST without host. Only keys absent from
			// props are copied, so the resolved host and port are not overwritten by their raw
			// config values, and on a retry the values from the earlier call remain.
			if (k.startsWith(SMTP_HOST.substring(0, SMTP_HOST.length() - 4)) && !props.containsKey(k)) {
				String v = PCNGConfig.getInstance().getConfig(k);
				props.setProperty(k, v);
 
				if (forceLog) {
					logger.warn("Use " + k + "=" + v + "  (from configured " + k + ")");
				}				
			}
		}
		
		// Written last, as a string, because getMailHostIndex(BuildMailSession) parses this
		// property without a null check.
		props.setProperty(MAILHOST_INDEX, mailHostIndex + "");
	}
	
	/**
	 * Builds the key from the index and the suffix, then prefers a sender-specific variant. For
	 * mail.smtp.host with index 1 and suffix tls, it tries mail.smtp.host.2.tls followed by a dot
	 * and fromDomain, then mail.smtp.host.2.tls. Either way, propName is left holding the key
	 * without the sender part.
	 */
	private String getSmtpConfigValue(String origPropName, int mailHostIndex, String additionalSuffix, String fromDomain, ObjectHolder<String> propName) {
		propName.value = appendMailHostIndex(origPropName, mailHostIndex);			
		if (additionalSuffix != null) {
			propName.value += "." + additionalSuffix;
		}
		String v = PCNGConfig.getInstance().getConfig(propName.value + "." + fromDomain);
		if (StringUtil.getInstance().isEmpty(v)) {
			v = PCNGConfig.getInstance().getConfig(propName.value);
		} else {
			logger.warn("For smtp property '" + propName + "', using from domain smtp property: " + propName + "." + fromDomain + "=" + v);
		}
		return v;
	}
	
	/**
	 * Carries the results of _sendMail_step1 to toMimeMessage2 and the send paths. The retry loop
	 * rewrites props in place when it switches hosts. toQuavibexOnly is true only when every
	 * recipient passed AccountUtil.isQuavibexOwnEmail.
	 */
	private class BuildMailSession {
		Properties props;
		MimeMessage msg;
		Address from;
		boolean toQuavibexOnly;
		Session session;
		public BuildMailSession(Properties props, Session session, MimeMessage msg, Address from, boolean toQuavibexOnly) {
			super();
			this.props = props;
			this.session = session;
			this.msg = msg;
			this.from = from;
			this.toQuavibexOnly = toQuavibexOnly;
		}		
	}

	/**
	 * Redirects any address that EmailUtils.isMonitoredTestEmailAddr rejects to
	 * quavibex.email.force.all.to, which defaults to SUPPORT_EMAIL. Unless
	 * quavibex.emai.service.show.mapped is false, it also appends a "Mapped: original => target"
	 * line to the mail content for each redirected address.
	 */
	private static String forceToQuavibex(Mail mail, String s) {
		if (!EmailUtils.isMonitoredTestEmailAddr(s)) {
			String forcedTo = PCNGConfig.getInstance().getConfig("quavibex.email.force.all.to", SUPPORT_EMAIL);
			if (PCNGConfig.getInstance().getConfigAsBoolean("quavibex.emai.service.show.mapped", true)) {
				mail.setContent(mail.getContent() + "\n\nMapped: " + s + " => " + forcedTo);
			}
			s = forcedTo;
		}
		return s;
	}

	/**
	 * Keeps the original InternetAddress, including its personal name, when the mapped address
	 * equals it ignoring case; otherwise it builds a new address from the mapped string.
	 */
	private static InternetAddress forceToQuavibex(Mail mail, InternetAddress s) throws AddressException {
		String forced = forceToQuavibex(mail, s.getAddress());
		if(!s.getAddress().equalsIgnoreCase(forced)) {
			s = new InternetAddress(forced);
		}
		return s;
	}

	/**
	 * A string without spaces becomes an address whose personal name is the address itself. One
	 * with spaces, such as a name followed by an address in angle brackets, is parsed by
	 * InternetAddress.
	 */
	private static InternetAddress toInternetAddress(String s) throws Exception {
		if (s.indexOf(" ") < 0) {
			return new InternetAddress(s, s);
		} else {
			return new InternetAddress(s);
		}
	}

	/**
	 * getMailProps runs first because it increments mailSendCount and picks the host, and the
	 * count captured afterwards goes into the Message-ID. An auth username in the resolved
	 * properties turns on SMTP auth, STARTTLS limited to TLSv1.2 and JavaMail debug output.
	 * Recipients from the string lists and the InternetAddress lists are merged into one set per
	 * type, so an address given twice appears once.
	 */
	private BuildMailSession _sendMail_step1(final Mail mail) throws Exception {
		final Properties props = getMailProps(mail);
		Session session;
		if (props.containsKey("mail.smtp.auth.username")) {
			props.put("mail.smtp.auth", "true");
			props.put("mail.smtp.starttls.enable", "true"); 
			props.put("mail.smtp.ssl.protocols", "TLSv1.2");
			props.put("mail.debug", "true");

			session = Session.getInstance(props, new Authenticator() {
				protected PasswordAuthentication getPasswordAuthentication() {
					return new PasswordAuthentication(props.getProperty("mail.smtp.auth.username"),
							 props.getProperty("mail.smtp.auth.password"));
				}
			});
					
		} else {
			session = Session.getInstance(props);
		}
		

		final long mySendCount = mailSendCount;
		if (logger.isDebugEnabled()) {
			logger.debug("Ignorable Exception: Sending email as: " + mail + ", count=" + mySendCount + "...");
		}
		final MimeMessage msg = new MimeMessage(session) {
			// JavaMail calls updateMessageID when the message is saved before sending. A
			// Message-ID already on the Mail is reused; otherwise one is built from startTime, the
			// send count and the current time and stored back into the Mail, so later saves,
			// including those on retries, keep the same ID.
			protected void updateMessageID() throws MessagingException {
				String messageId = mail.getMessageId();
				if (StringUtil.getInstance().isEmpty(messageId))  {
					messageId = "<" + startTime + "." + mySendCount + "." + System.currentTimeMillis() + ".JavaMail@mailer.example>";
					mail.setMessageId(messageId);
				}
				setHeader(HEADER_MESSAGE_ID, messageId);
			}
		};
		// The receiver gets this object before any body or header beyond From is added.
		if (mail.getMimeMessageReceiver() != null) {
			mail.getMimeMessageReceiver().setValue(msg);
		}
		if (!StringUtil.getInstance().isEmpty(mail.getContentClass())) {
			msg.addHeader("content-class", mail.getContentClass());
		}

		Address from = mail.getEffectiveFrom(); 
		if (from != null) {
			msg.setFrom(from);
		}

		// When quavibex.email.force.all.to is set, each address is mapped first, so the
		// own-address check below sees the mapped address.
		boolean forceToQuavibex = !StringUtil.getInstance().isEmpty(PCNGConfig.getInstance().getConfig("quavibex.email.force.all.to"));
		// Starts true and is cleared by any recipient in any list that is not an own address; with
		// no recipients at all it stays true.
		boolean toQuavibexOnly = true;
		Collection<InternetAddress> toAddress = new HashSet<InternetAddress>();
		Collection<InternetAddress> ccAddress = new HashSet<InternetAddress>();
		Collection<InternetAddress> bccAddress = new HashSet<InternetAddress>();
		
		if (mail.getTo().size() > 0) {
			for (String s : mail.getTo()) {
				if (forceToQuavibex) {
					s = forceToQuavibex(mail, s);
				}
				toAddress.add(toInternetAddress(s));
				if (!AccountUtil.isQuavibexOwnEmail(s)) {
					toQuavibexOnly = false;
				}
			}
		}
		if (mail.getCc().size() > 0) {
			for (String s : mail.getCc()) {
				if (forceToQuavibex) {
					s = forceToQuavibex(mail, s);
				}
				ccAddress.add(toInternetAddress(s));
				if (!AccountUtil.isQuavibexOwnEmail(s)) {
					toQuavibexOnly = false;
				}
			}
		}
		if (mail.getBcc().size() > 0) {
			for (String s : mail.getBcc()) {
				if (forceToQuavibex) {
					s = forceToQuavibex(mail, s);
				}
				bccAddress.add(toInternetAddress(s));
				if (!AccountUtil.isQuavibexOwnEmail(s)) {
					toQuavibexOnly = false;
				}
			}
		}
		for (InternetAddress ia : mail.getTo2()) {
			if (forceToQuavibex) {
				ia = forceToQuavibex(mail, ia);
			}				
			toAddress.add(ia);
			if (!AccountUtil.isQuavibexOwnEmail(ia.getAddress())) {
				toQuavibexOnly = false;
			}
		}
		for (InternetAddress ia : mail.getCc2()) {
			if (forceToQuavibex) {
				ia = forceToQuavibex(mail, ia);
			}				
			ccAddress.add(ia);
			if (!AccountUtil.isQuavibexOwnEmail(ia.getAddress())) {
				toQuavibexOnly = false;
			}
		}
		for (InternetAddress ia : mail.getBcc2()) {
			if (forceToQuavibex) {
				ia = forceToQuavibex(mail, ia);
			}				
			bccAddress.add(ia);
			if (!AccountUtil.isQuavibexOwnEmail(ia.getAddress())) {
				toQuavibexOnly = false;
			}
		}
		// An empty set leaves that recipient header unset, which doSendSmsAddresses then counts as
		// zero.
		if (toAddress.size() > 0) {
			msg.setRecipients(Message.RecipientType.TO, toAddress.toArray(new InternetAddress[toAddress.size()]));
		}
		if (ccAddress.size() > 0) {
			msg.setRecipients(Message.RecipientType.CC, ccAddress.toArray(new InternetAddress[ccAddress.size()]));
		}
		if (bccAddress.size() > 0) {
			msg.setRecipients(Message.RecipientType.BCC, bccAddress.toArray(new InternetAddress[bccAddress.size()]));
		}
		return new BuildMailSession(props, session, msg, from, toQuavibexOnly);
	}
	
	/**
	 * Builds the message without sending it. Because this also runs getMailProps, it advances the
	 * send counter.
	 */
	public MimeMessage toMimeMessage(Mail mail) throws Exception {
		BuildMailSession buildMailSession = _sendMail_step1(mail);
		return toMimeMessage2(mail, buildMailSession);
	}

	/**
	 * Adds Return-Path, Reply-To, subject, date and body, then the custom headers, and finally
	 * applies S/MIME when enabled. Signing or encryption returns a new message, so callers must
	 * use the returned one rather than buildMailSession.msg.
	 */
	private MimeMessage toMimeMessage2(final Mail mail, BuildMailSession buildMailSession) throws Exception {
		
		MimeMessage msg = buildMailSession.msg;
		
		final Address from = buildMailSession.from;
		
		final String RETURN_PATH = "Return-Path";
		// A Return-Path given as a custom header wins. Otherwise replyTo, when set, supplies both
		// Reply-To and Return-Path, and failing that the sender's address is used.
		if (!mail.isContainsCustomHeader(RETURN_PATH)) {
			if (!StringUtil.getInstance().isEmpty(mail.getReplyTo())) {
				ArrayList<InternetAddress> address = new ArrayList<InternetAddress>();
				InternetAddress inetAddress=new InternetAddress(mail.getReplyTo());
				address.add(inetAddress);
				msg.setReplyTo(address.toArray(new InternetAddress[address.size()]));
				msg.addHeader(RETURN_PATH, inetAddress.getAddress());
			} else if (from instanceof InternetAddress) {
				msg.addHeader(RETURN_PATH, ((InternetAddress)from).getAddress());
			}
		}
		String subject = mail.getSubject();
		if (!StringUtil.getInstance().isEmpty(subject) && !NO_SUBJECT_LINE.equals(subject)) {
			// Line breaks in the subject become " - ", so "Line1\nLine2" is sent as "Line1 -
			// Line2".
			msg.setSubject(normalizeHeader(subject, " - "));
		}
		msg.setSentDate(new Date());
		if (mail.getBodyConstrcutor() == null) {
			String content = mail.getContent();
			// Appends the JVM id as a mail host note only when all of these hold: the mail goes
			// solely to own addresses, the body may be changed, and it does not already contain
			// the id. The note is in plain or HTML form to match the content type.
			if (PCNGConfig.getInstance().getConfigAsBoolean("quavibex.include.debug.conent.when.safe", true) 
					&& buildMailSession.toQuavibexOnly
					&& !mail.isDoNotChangeEmailBody()
					&& (StringUtil.getInstance().isEmpty(content) || !content.contains(CommandRunnerUtil.getJVMId()))) {
				if ("text/plain".equals(mail.getContentType())) {
					content += "\n\n\n(mail host: " + CommandRunnerUtil.getJVMId() + ")";
				} else {
					content += "<br/><br/><p>(mail host: " + CommandRunnerUtil.getJVMId() + ")</p>";
				}
			}

			content = addLinkTracking(mail, content);
			
			
			// mainContentMP holds the main text and the file, stream and URL attachments. It is
			// "related" when an attachment base HREF is set, so inline parts can be referenced by
			// content ID. mailContent becomes the message body and is replaced by an outer
			// multipart when separate attachments, custom parts or alternates exist. Parts are
			// added to mainContentMP after it is wrapped, which works because the wrapper holds
			// the same object.
			MimeMultipart mainContentMP;
			if (mail.getAttachmentBaseHREF() != null) {
				mainContentMP = new MimeMultipart("related");
			} else {
				mainContentMP = new MimeMultipart();
			}
			MimeMultipart mailContent = mainContentMP;
			
			if (mail.getSeparateAttachments().size() > 0 
				|| mail.getCustomBodyParts().size() > 0) {
				MimeBodyPart mainMessageContent = new MimeBodyPart();
				mainMessageContent.setContent(mainContentMP);
				mailContent = new MimeMultipart();
				mailContent.addBodyPart(mainMessageContent);
			}

			// With alternate contents, the main multipart and each alternate form an alternative
			// multipart, which is wrapped in a new outer multipart. This replaces any wrapper
			// built just above, and separate attachments and custom parts are then added to the
			// new one.
			Map<String,String> alternateContents = mail.getAlternateContents();
			if (alternateContents.size() > 0) {
				MimeMultipart alternativeParts = new MimeMultipart("alternative");
				MimeBodyPart mainMessageContent = new MimeBodyPart();
				mainMessageContent.setContent(mainContentMP);
				alternativeParts.addBodyPart(mainMessageContent);
				for (String mimeType : alternateContents.keySet()) {
					String alternateContent = alternateContents.get(mimeType);
					MimeBodyPart alternateBodyPart = new MimeBodyPart();
					alternateBodyPart.setContent(alternateContent, mimeType);
					alternativeParts.addBodyPart(alternateBodyPart);
				}
				MimeBodyPart mmp1 = new MimeBodyPart();
				mmp1.setContent(alternativeParts);
				mailContent = new MimeMultipart();
				mailContent.addBodyPart(mmp1);
			}
			
			// Separate attachments sit beside the main content rather than inside it. Each gets a
			// content ID of its name in angle brackets and a type guessed from the name.
			if (mail.getSeparateAttachments().size() > 0) {
				for (String attachName : mail.getSeparateAttachments().keySet()) {
					DataSource fds = mail.getSeparateAttachments().get(attachName);
					MimeBodyPart mbp2 = new MimeBodyPart();
					mbp2.setDataHandler(new DataHandler(fds) {
						public String getContentType() {
							return MimeUtil.guessMimeType(attachName);
						}						
					});
					mbp2.setFileName(attachName);
					mbp2.setContentID("<" + attachName + ">");
					mailContent.addBodyPart(mbp2);
				}
			}
			if (mail.getCustomBodyParts().size() > 0) {
				// Only entries that are BodyParts can be added to a multipart, so other Part kinds
				// are skipped.
				for (Part bp: mail.getCustomBodyParts()) {
					if ( bp instanceof BodyPart) {
						mailContent.addBodyPart((BodyPart) bp);			
					}
				}
			}
			
			MimeBodyPart mainMessageContent = new MimeBodyPart();
			mainMessageContent.setContent(content, mail.getContentType());
		    // These headers go on the main text part only, not on the message.
		    HashMap<String, String> contentHeaders = mail.getContentHeaders();
		    if(contentHeaders != null) {
			    for (String h : contentHeaders.keySet()) {
			    	mainMessageContent.addHeader(h, contentHeaders.get(h));
			    }
		    }
			mainContentMP.addBodyPart(mainMessageContent);
			// Files that do not exist at send time are skipped without notice. With a base HREF x,
			// a file named logo.png gets the content ID x.logo.png.
			for (String attachName : mail.getAttachments().keySet()) {
				final File f = mail.getAttachments().get(attachName);
				if (!f.exists()) {
					continue;
				}
				MimeBodyPart mbp2 = new MimeBodyPart();
				FileDataSource fds = new FileDataSource(f);
				mbp2.setDataHandler(new DataHandler(fds) {
					public String getContentType() {
						//guessed content type depending on the file name.
						return MimeUtil.guessMimeType(attachName);
					}					
				});
				mbp2.setFileName(attachName);

				if (mail.getAttachmentBaseHREF() != null) {
					String cid = mail.getAttachmentBaseHREF() + "." + attachName;
					mbp2.setContentID("<" + cid + ">");
				}
				mainContentMP.addBodyPart(mbp2);
			}
			for (String attachName : mail.getAttachmentStreams().keySet()) {
				// The supplier is called each time JavaMail reads the data source, and its
				// failures are wrapped as IOException. The data source cannot be written, so
				// getOutputStream returns null.
				final ObjectObtainer<InputStream> f = mail.getAttachmentStreams().get(attachName);
				MimeBodyPart mbp2 = new MimeBodyPart();
				DataSource ds = new DataSource() {
					public OutputStream getOutputStream() throws IOException {
						return null;
					}					
					public String getName() {
						return attachName;
					}					
					public InputStream getInputStream() throws IOException {
						try {
							return f.obtain();
						} catch (Exception e) {
							throw new IOException(e);
						}
					}					
					public String getContentType() {
						//guessed content type depending on the file name.
						return MimeUtil.guessMimeType(attachName);
					}
				};
				mbp2.setDataHandler(new DataHandler(ds));
				mbp2.setFileName(attachName);

				if (mail.getAttachmentBaseHREF() != null) {
					// Stream and URL attachments put the name first, so logo.png with base x gets
					// the content ID logo.png.x.
					mbp2.setContentID("<" + attachName + "." + mail.getAttachmentBaseHREF() + ">");
				}
				mainContentMP.addBodyPart(mbp2);
			}
			for (String attachName : mail.getAttachmentURLs().keySet()) {
				final URL f = mail.getAttachmentURLs().get(attachName);
				// An empty name becomes noname, so the part still carries a file name and a type
				// guess.
				if (StringUtil.getInstance().isEmpty(attachName)) {
					attachName = "noname";
				}
				MimeBodyPart mbp2 = new MimeBodyPart();
				final String _attachName = attachName;
				DataSource ds = new DataSource() {
					public OutputStream getOutputStream() throws IOException {
						return null;
					}					
					public String getName() {
						return _attachName;
					}					
					public InputStream getInputStream() throws IOException {
						return f.openStream();
					}					
					public String getContentType() {
						//guessed content type depending on the file name.
						return MimeUtil.guessMimeType(_attachName);
					}
				};
				mbp2.setDataHandler(new DataHandler(ds));
				mbp2.setFileName(_attachName);

				if (mail.getAttachmentBaseHREF() != null) {
					mbp2.setContentID("<" + _attachName + "." + mail.getAttachmentBaseHREF() + ">");
				}
				mainContentMP.addBodyPart(mbp2);
			}			
			msg.setContent(mailContent);
		} else {
			// A body constructor builds the body itself. Afterwards, unless tracking is off, every
			// HTML part in the result gets link tracking, and a part is rewritten only when the
			// tracked text differs.
			mail.getBodyConstrcutor().process(mail, msg);
			if (!UserInteractionTracker.isDisableAllUserInteractionTracking() 
					&& !"no_track".equals(mail.getTrackTarget())) {
				EmailUtils.visit(msg, new Visitor_WithException<Part> () {
					@Override
					public boolean visit(Part t) throws Exception {
						if (MimeUtil.isHtmlContentType(t.getContentType())) {
							String content = EmailUtils.getText(t, null);
							if (content != null) {
								String content1 = addLinkTracking(mail, content);
								if (!content1.equals(content)) {
									t.setContent(content1, t.getContentType());
								}
							}
						}
						return true;
					}					
				});
			}			
		}		

		// Each value of a repeated header name is added separately. Line breaks in names and
		// values become spaces, keeping each header on one line.
		Headers customHeaders = mail.getCustomHeaders();
		if (customHeaders != null) {
			for (String k : customHeaders.keySet()) {
				for (String v : customHeaders.get(k)) {
					msg.addHeader(normalizeHeader(k), normalizeHeader(v));
				}
			}
		}		

		if (isEnableSmime()) {
			// SmimeKeyStore and the "BC" certificate factory need Bouncy Castle registered before
			// SmimeUtil, which registers it, is first loaded.
			if (Security.getProvider("BC") == null) {
				Security.addProvider(new BouncyCastleProvider());
			}
			// Signing comes before encryption, so when both are on, the encrypted payload is the
			// signed message. The key file is chosen from the sender's address.
			if (PCNGConfig.getInstance().getConfigAsBoolean("quavibex.smime.sign.outgoing.email", false)) {
				SmimeKey smimeKey = getSmimeKeyForSender(from.toString());
				msg = SmimeUtil.sign(buildMailSession.session, msg, smimeKey);
			}
			if (PCNGConfig.getInstance().getConfigAsBoolean("quavibex.smime.encrypt.outgoing.email", false)) {
				// The first "to" recipient, from the address list when no plain one is set.
				X509Certificate certificate = getCertificateForRecipient(mail.getTo().isEmpty() ? mail.getTo2().get(0).getAddress() : mail.getTo().get(0));
				msg = SmimeUtil.encrypt(buildMailSession.session, msg, certificate);
			}
		}

		return msg;
	}	
	
	private static String normalizeHeader(String v) {
		return normalizeHeader(v, null);
	}
	
	/**
	 * Replaces each LF or CRLF with replaceWith, a single space by default; a lone CR is left as
	 * is.
	 */
	private static String normalizeHeader(String v, String replaceWith) {
		if (replaceWith == null) {
			replaceWith = " ";
		}
		return v.replaceAll("\r?\n", replaceWith);
	}

	/**
	 * Builds the final message and runs doSend under JobRunner's watch with a limit of
	 * quavibex.email.delivery.max.first.stuck minutes (5 by default, giving 300000 ms). An
	 * exception reaching the catch is logged, counted against the current host through the private
	 * onSendFailure, and reported to afterSent as false. The onSendFailure callback parameter is
	 * not consulted on that path.
	 */
	private void _sendMail(
			final Mail mail, final CallBack<Boolean> afterSent, final BuildMailSession buildMailSession, ObjectCallBack<Integer, Boolean> onSendFailure) {

		int mailHostIndexUsed = getMailHostIndex(buildMailSession);
		try {
			final MimeMessage _msg = toMimeMessage2(mail, buildMailSession);
			final ObjectCallBack<Integer, Boolean> _onSendFailure = onSendFailure;
			JobRunner.getInstance().executeAndWatch4Time_AbsoluteNoStuck(new Executable() {					
				public void run() throws Exception {
					doSend(_msg, mail, afterSent, buildMailSession, _onSendFailure);
				}
				public String toString() {
					return "Send email to " + mail.getTo();
				}
			}, PCNGConfig.getInstance().getConfigAsInt("quavibex.email.delivery.max.first.stuck", 5) * 60 * 1000L);

		} catch (Exception mex) {
			logger.warn("Email Send failed? " + toSmtpLogTargetName(buildMailSession) + ": " + mail, mex);
			onSendFailure(mex, mailHostIndexUsed);
			if (afterSent != null) {
				afterSent.onCallBack(false);
			}
		}		
	}

	/**
	 * Records one failure for the host index. The get-or-create runs under the map lock so two
	 * threads cannot install separate trackers for one index, while track() runs outside the lock.
	 */
	private void onSendFailure(Exception ex, int mailHostIndexUsed) {
		StatsTracker statsTracker;
		synchronized (mailHostIndex2FailedStats) {
			statsTracker = mailHostIndex2FailedStats.get(mailHostIndexUsed);
			if (statsTracker == null) {
				statsTracker = new StatsTracker();
				mailHostIndex2FailedStats.put(mailHostIndexUsed, statsTracker);
			}
		}
		//TODO: not tracking exceptions now
		statsTracker.track();
	}
	
	/**
	 * The sender's key is kept beside the recipients' certificates, as /certs/<address>.p12,
	 * opened with quavibex.smime.keystore.password.
	 */
	private static SmimeKey getSmimeKeyForSender(String from) throws Exception {
		// Uses the keystore's first private key alias, so a keystore without one fails on
		// iterator().next(). The stream is closed in every case.
		char[] password = PCNGConfig.getInstance().getConfig("quavibex.smime.keystore.password", "").toCharArray();
		File p12 = PCNGConfig.getInstance().getFullAudioFilePath("/certs/" + new InternetAddress(from).getAddress() + ".p12");
		InputStream in = new FileInputStream(p12);
		try {
			SmimeKeyStore keyStore = new SmimeKeyStore(in, password);
			return keyStore.getPrivateKey(keyStore.getPrivateKeyAliases().iterator().next(), password);
		} finally {
			in.close();
		}
	}
	
	private X509Certificate getCertificateForRecipient(String to) throws Exception {
		// Loads /certs/ plus the recipient address plus .crt through getFullAudioFilePath. It is
		// parsed with the BC provider, which toMimeMessage2 registers before calling this.
		File cert = PCNGConfig.getInstance().getFullAudioFilePath("/certs/" + to + ".crt");
		CertificateFactory factory = CertificateFactory.getInstance("X.509", "BC");
		InputStream in = new FileInputStream(cert);
		try {
			return (X509Certificate)factory.generateCertificate(in);
		} finally {
			in.close();
		}
	}
	
	/**
	 * Lets custom senders take recipients of one type, removes the ones they delivered to from the
	 * message, and returns how many remain for SMTP. For example, TO a, b with a sender accepting
	 * a leaves TO as b and returns 1. If every address is taken, the header is cleared and 0 is
	 * returned.
	 */
	private int doSendSmsAddresses(final Mail mail, final MimeMessage msg, Message.RecipientType r) throws Exception {
		Address[] addrs = msg.getRecipients(r);
		if (addrs != null) {
			HashSet<Address> sentByCustomEmailSender = null;
			for (Address a : addrs) {
				for (CustomEmailSender customEmailSender : customEmailSenders) {
					if (customEmailSender.doSend(mail, msg, a, r)) {
						if (sentByCustomEmailSender == null) {
							sentByCustomEmailSender = new HashSet<Address>();
						}
						sentByCustomEmailSender.add(a);
						break;
					}
				}
			}
			if (sentByCustomEmailSender != null && sentByCustomEmailSender.size() > 0) {
				HashSet<Address> notSent = new HashSet<Address>();
				for (Address a : addrs) {
					if (!sentByCustomEmailSender.contains(a)) {
						notSent.add(a);
					}
				}
				if (notSent.size() == 0) {
					msg.setRecipients(r, (Address[]) null);
				} else {
					msg.setRecipients(r, notSent.toArray(new Address[notSent.size()]));
				}
			}
		}
		addrs = msg.getRecipients(r);
		if (addrs == null) {
			return 0;
		} else {
			return addrs.length;
		}
	}

	/**
	 * Parses the index that addSmtpProperties stored; on retries it reflects the host most
	 * recently written to the props.
	 */
	private static int getMailHostIndex(BuildMailSession buildMailSession) {
		return Integer.parseInt(buildMailSession.props.getProperty(MAILHOST_INDEX));
	}


	private static String toSmtpLogTargetName(BuildMailSession buildMailSession) {
		return toSmtpLogTargetName(buildMailSession.props);
	}

	private static String toSmtpLogTargetName(Properties props) {
		return props.getProperty(SMTP_HOST) + ":" + props.getProperty(SMTP_PORT);
	}

	/**
	 * Only recipients left after the custom senders go over SMTP. When none remain, the SMTP send
	 * is skipped, but afterSent still gets true and the listeners still run. Listener exceptions
	 * are printed and do not change the result.
	 */
	private void doSend(
			final MimeMessage msg, final Mail mail, final CallBack<Boolean> afterSent, final BuildMailSession buildMailSession, final ObjectCallBack<Integer, Boolean> onSendFailure) throws Exception {
		try {
			if (logger.isDebugEnabled()) {
				logger.debug("Ignorable Exception: Ready to send email via " + toSmtpLogTargetName(buildMailSession) + ": " + mail + "...");
			}

			int totalAddr2Send = doSendSmsAddresses(mail, msg, Message.RecipientType.TO);
			totalAddr2Send += doSendSmsAddresses(mail, msg, Message.RecipientType.CC);
			totalAddr2Send += doSendSmsAddresses(mail, msg, Message.RecipientType.BCC);
			
			if (totalAddr2Send > 0) {
				_doSend(msg, mail, buildMailSession);
			}

			if (afterSent != null) {
				afterSent.onCallBack(true);
			}
			
			for (final CallBack2<MimeMessage> cb : emailSentListeners) {
				try {
					cb.onCallBack(msg);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		} catch (MessagingException e) {
			final Exception origStackTrace = e;
			final ObjectHolder<Integer> failureCount = new ObjectHolder<Integer>(1);
			// The callback receives the running failure count, starting at 1, and returns whether
			// to keep trying; false ends delivery as failed.
			if (onSendFailure != null && !onSendFailure.get(failureCount.value)) {
				logger.warn("Failed to send email via " + toSmtpLogTargetName(buildMailSession) + ": " + mail + ", but callback says to stop retrying.", e);
				if (afterSent != null) {
					afterSent.onCallBack(false);
				}
				return;
			}
			
			// Rejected addresses are reported to afterSent as failed, with no retry.
			if (e.getMessage().contains("Invalid Addresses") 
					|| PCNGUtil.isExceptionInChain(e, SMTPAddressFailedException.class)) {
				logger.warn("Failed to send invalid address email via " + toSmtpLogTargetName(buildMailSession) + ": " + mail + ". Nothing we can do", e);
				if (afterSent != null) {
					afterSent.onCallBack(false);
				}
				return;
			}
			
			logger.warn("Failed to send email via " + toSmtpLogTargetName(buildMailSession) + ": " + mail + ". Will try it again in a low priority thread", e);
			// The remaining retries run in a long-running job, so this call returns at once;
			// afterSent is called later from that job with the final result.
			JobRunner.getInstance().initLongRunningJob(new Runnable() {
				public void run() {
					try {
						// There are at least three attempts per host and at least
						// quavibex.minimum.reattempt.delivery attempts (100 by default). With 40
						// hosts that is 120.
						int minAttemptCount = getNSmtpHosts() * 3;
						int configMin = PCNGConfig.getInstance().getConfigAsInt("quavibex.minimum.reattempt.delivery", 100);
						if (minAttemptCount < configMin) {
							minAttemptCount = configMin;
						}
						// Waits quavibex.mail.send.gap.in.sec times the attempt number, capped at
						// 30 minutes. With the default of 60 s, attempt 0 runs at once, attempt 1
						// after 60 s, and from attempt 30 on each wait is 30 minutes. An interrupt
						// just cuts the wait short.
						for (int i = 0; i < minAttemptCount; i++) {
							try {
								long sleep = PCNGConfig.getInstance().getConfigAsInt("quavibex.mail.send.gap.in.sec", 60) * 1000L * i;
								if (sleep > 30 * 60 * 1000L) {
									sleep = 30 * 60 * 1000L;
								}
								Thread.sleep(sleep);
							} catch (InterruptedException e) {
								;
							}
							try {
								logger.warn("Attempt to deliver mail again with " + toSmtpLogTargetName(buildMailSession) + ": " + mail);
								// Each round first retries with the current host settings before
								// trying to switch hosts.
								_doSend(msg, mail, buildMailSession);								
								if (afterSent != null) {
									afterSent.onCallBack(true); 
								}
								return;
							} catch (Exception e1) {

								// failureCount counts the first failure plus every failed plain
								// retry; a failed attempt on a switched host below does not
								// increment it.
								failureCount.value++;
								
								if (onSendFailure != null && !onSendFailure.get(failureCount.value)) {
									logger.warn("Failed to send email via " + toSmtpLogTargetName(buildMailSession) + ": " + mail + " at attempt " + failureCount + ", but callback says to stop retrying.", e1);
									if (afterSent != null) {
										afterSent.onCallBack(false);
									}
									return;
								}
								
								int numOfSmtpHosts = getNSmtpHosts();
								logger.warn("Check if we can switch to different smtp server from the " + numOfSmtpHosts + " servers to deliver mail again: " + mail, e1);
								int lastMailHostIndex = getMailHostIndex(buildMailSession);
								// Candidates start at the host after the current one and wrap
								// modulo the host count, and a host whose tracker says it failed
								// too recently is passed over. If every host is passed over, the
								// host right after the current one is used anyway.
								int mailHostIndex = getMailHostIndex(lastMailHostIndex + 1);
								int checkedMailHostIndex = -1;
								int tmpMailHostIndex = mailHostIndex;
								for (int ix = 0; ix < numOfSmtpHosts; ix++) {
									StatsTracker statsTracker = mailHostIndex2FailedStats.get(tmpMailHostIndex);
									if (statsTracker == null ||	statsTracker.canTryNow()) {
										checkedMailHostIndex = tmpMailHostIndex;
										break;
									} else {
										logger.warn("Will not use smtp server index " + tmpMailHostIndex + " for try attempt " + i + ", as it failed not long ago.");
									}
									tmpMailHostIndex = getMailHostIndex(tmpMailHostIndex + 1);
								}
								if (checkedMailHostIndex >= 0) {
									mailHostIndex = checkedMailHostIndex;
								} else {
									logger.warn("All mail hosts failed?");
								}
								
								logger.warn("Use smtp server index " + (mailHostIndex) + " for try attempt " + i);
								// enableRemote is false for the first numOfSmtpHosts + 1 rounds,
								// so .local host overrides apply then and are dropped in later
								// rounds.
								addSmtpProperties(mail, buildMailSession.props, mailHostIndex, i > numOfSmtpHosts, true);
								try {
									logger.warn("Another attempt to deliver mail with " + toSmtpLogTargetName(buildMailSession) + ": " + mail);
									_doSend(msg, mail, buildMailSession);
									//remember latest succeeded mail host index										
									defaultMailHostIndex = mailHostIndex;
									defaultMailHostIndexChangedTime = System.currentTimeMillis();
									logger.warn("Use smtp server index " + (mailHostIndex) + " as the new default mailhost index. Send loop = " + i);
									if (afterSent != null) {
										afterSent.onCallBack(true); 
									}
									return;
								} catch (MessagingException e11) {
									logger.warn("Still failed to send email", e11);
								}
							}							
						}
						logger.warn("All " + minAttemptCount + " attempts to deliver mail failed. Mail=" + mail, origStackTrace);
					} catch (Exception ex) {
						ex.printStackTrace();
					}
					if (afterSent != null) {
						afterSent.onCallBack(false); 
					}
				}
			});
		}
	}
	
	/**
	 * Sends with Transport using the session properties as they stand. When the Mail has a
	 * delivery status receiver, a job started before the send fetches, for the first recipient, a
	 * page on port 8080 of the SMTP host over HTTP, and stores the text in the receiver.
	 */
	private void _doSend(final MimeMessage msg, final Mail mail, BuildMailSession buildMailSession) throws Exception {
		int mailHostIndexUsed = getMailHostIndex(buildMailSession);	

		final ObjectHolder<CountDownLatch> latch = new ObjectHolder<CountDownLatch>();
		final ObjectHolder<String> deliveryStatusReceiver = mail.getDeliveryStatusReceiver();
		if (deliveryStatusReceiver != null) {			
			latch.value = new CountDownLatch(1);
			String smtp = buildMailSession.props.getProperty(SMTP_HOST);
			final String deliveryStatusLoc = "http://" + smtp + ":8080/SpeechIndexing/maillog-watcher.jsp?addr="
					+ URLEncoder.encode(String.valueOf(mail.getAllRecipients().iterator().next()), "UTF-8");
			JobRunner.getInstance().initLongRunningJob(new Executable() {						
				@Override
				public void run() throws Exception {
					try {
						logger.warn("Reading email delivery status via url: |" + deliveryStatusLoc + "|");
						String status = new String(PCNGUtil.readAll(new URL(deliveryStatusLoc).openStream()));
						logger.warn("Received email delivery status as |" + status + "| from url: |" + deliveryStatusLoc + "|");
						deliveryStatusReceiver.setValue(status);
					} catch(Exception e) {
						logger.warn("Email delivery status check failed via " + deliveryStatusLoc, e);
					} finally {
						// Counted down in finally, so a failed fetch ends the wait at once instead
						// of after the timeout.
						latch.value.countDown();
					}
				}				
			});
		}
		try {
			Transport.send(msg); 
		} catch (MessagingException me) {
			// Connection-type failures are counted against the host so the retry loop can skip it;
			// other MessagingExceptions are rethrown without being recorded.
			if (me.getMessage().contains("Could not connect to") 
					|| PCNGUtil.isExceptionInChain(me, NoRouteToHostException.class) 
					|| PCNGUtil.isExceptionInChain(me, SocketTimeoutException.class)) {
				onSendFailure(me, mailHostIndexUsed);				
			}
			throw me;
		}
		// Waits only when a status fetch was started and the send returned normally, up to
		// quavibex.email.delivery.status.max.wait.in.sec seconds (30 by default).
		if (latch.value != null) {			
			latch.value.await(PCNGConfig.getInstance().getConfigAsInt("quavibex.email.delivery.status.max.wait.in.sec", 30), TimeUnit.SECONDS);
		}			
	}	
	
	/**
	 * Reads mail.number.of.smtp, 1 by default; every host index is reduced modulo this count.
	 */
	private static int getNSmtpHosts() {
		return PCNGConfig.getInstance().getConfigAsInt(SHARED_MAIL_CONFIG_START + "number.of.smtp", 1);
	}

	/**
	 * Increments the shared send counter and resolves properties for the default host. The default
	 * reverts to 0 once it has been in place for more than ten minutes, and the modulo in
	 * getMailHostIndex keeps it in range, so a default of 3 with 2 hosts gives 1.
	 */
	private Properties getMailProps(Mail m) throws Exception {
		mailSendCount++;

		Properties props = new Properties();

		if (defaultMailHostIndex > 0) {
			long age = System.currentTimeMillis() - defaultMailHostIndexChangedTime;
			if (age > 10 * 60 * 1000L) {
				logger.warn("Reset default mailhost index to 0, as it was changed " + TimeDisplayUtil.toLengthString4Debug(age) + " ago (more than 10 minutes)");
				defaultMailHostIndex = 0;
			}
		}
		//initially, use the main smtp host, if fails, try other hosts
		int mailHostIndex = getMailHostIndex(defaultMailHostIndex);
		addSmtpProperties(m, props, mailHostIndex, false, false);
		return props;
	}
	
	/**
	 * With 3 hosts, 5 maps to 2 and 3 maps to 0.
	 */
	private static int getMailHostIndex(long sendCountZeroBased) {
		return (int) (sendCountZeroBased % getNSmtpHosts()) ;
	}	

	private void copy(Message old, Message newM, Message.RecipientType rt) throws Exception{
		Address[] a = EmailAddrUtils.getRecipients(old, rt);
		if(a !=null && a.length > 0){ 
			newM.addRecipients(rt, a);
		}
	}	

	/**
	 * Each thread sees only the builder it set itself.
	 */
	private static ThreadLocal<EmailBuilder> localEmailBuilder = new ThreadLocal<EmailBuilder>();

	public interface EmailBuilder{
		void setParam(String key,Object o);
		String getPageContentAsString(String pageName)  throws Exception;
	}
	
	public static interface BeanRetriver {
		public Object get(String name) throws Exception; 
	}

	/**
	 * Answers domainName with the configured site name and delegates every other name to _get.
	 */
	public abstract static class AbstractBeanRetriver implements BeanRetriver{
		@Override
		public Object get(String name) throws Exception {
			if("domainName".equals(name)) {
				return PCNGConfig.getInstance().getSiteName();
			}
			return _get(name);
		}
		protected abstract Object _get(String name) throws Exception;
	}	
	
	/**
	 * file is resolved against the configured top real directory, and the reader is closed after
	 * substitution.
	 */
	public static String getEmailContent(BeanRetriver beanRetriver, String file) throws Exception{
		File f = new File(PCNGConfig.getInstance().getTopRealDir(), file);
		FileReader fr = new FileReader(f);
		try {
			return getEmailContent(beanRetriver, fr);
		} finally {
			fr.close();
		}
	}
	
	/**
	 * Reads the whole reader in 256-char chunks until end of stream and leaves the reader open for
	 * the caller.
	 */
	public static String getEmailContent(BeanRetriver beanRetriver, Reader in) throws Exception{
		StringBuffer sb = new StringBuffer();
		char[] buf = new char[256];
		int len;
		while((len = in.read(buf)) >= 0){
			sb.append(buf, 0, len);
		}
		return getEmailContent(beanRetriver, sb);
	}

	/**
	 * Expands placeholders in the given buffer, which is modified in place. ${user.name} asks the
	 * retriever for user and reads its name property with BeanUtils, while ${user} uses
	 * user.toString(). A null bean or property gives an empty string. Each search restarts at the
	 * buffer start, so a substituted value containing ${ is expanded in turn.
	 */
	public static String getEmailContent(BeanRetriver beanRetriver, StringBuffer existingContent) throws Exception{
		StringBuffer sb = existingContent;
		int index;
		while((index = sb.indexOf("${")) >= 0) {
			int index2 = sb.indexOf("}",index);
			String repl = sb.substring(index+2, index2).trim();
			String objName;
			int index3 = repl.indexOf(".");

			if(index3 < 0){
				objName = repl;
				repl = "";
			} else {
				objName = repl.substring(0, index3);
				repl = repl.substring(index3 + 1);	
			}
			
			Object obj = beanRetriver.get(objName);

			String objVal;
			if(obj == null) {
				objVal = "";
			} else if (StringUtil.getInstance().isEmpty(repl)) {
				objVal = obj.toString();
			} else {		
				objVal = BeanUtils.getProperty(obj, repl);		
			}
			if(objVal == null){
				objVal = "";
			}
			sb.replace(index, index2 + 1, objVal);
		}
		return sb.toString();
	}
	
	public static boolean isEnableSmime() {
		return PCNGConfig.getInstance().getConfigAsBoolean("quavibex.smime.enable", false);
	}

	
	/**
	 * Returns true when it has delivered the message to addr itself, which removes addr from the
	 * SMTP recipients; false leaves addr for the next sender or for SMTP.
	 */
	public static interface CustomEmailSender {
		boolean doSend(Mail mail, MimeMessage msg, Address addr, Message.RecipientType recipientType) throws Exception;
	}
	
	/**
	 * Standalone send of one plain-text test message with the sender also as recipient. On failure
	 * it resends with the host property set to localhost.
	 */
	public static void main(String args[]) throws Exception {
		Properties props = new Properties();

		// mail.smtp.host and mail.smtp.port (config or -D) point this at another server.
		props.setProperty(SMTP_HOST, PCNGConfig.getInstance().getConfig(SMTP_HOST, "10.11.11.211"));
		props.setProperty(SMTP_PORT, PCNGConfig.getInstance().getConfig(SMTP_PORT, "25"));
		
		Session session = Session.getInstance(props);
		MimeMessage msg = new MimeMessage(session);
		
		InternetAddress from = new InternetAddress();
		EmailReceipient toAdd = EmailAddrUtils.toEmailAddress("user@mailer.example");
		from.setAddress(toAdd.getEmail());
		
		msg.setFrom(from);
		msg.setRecipients(Message.RecipientType.TO, new InternetAddress[]{from});
		msg.setSubject("hi errere");
		MimeMultipart mp = new MimeMultipart();
		MimeBodyPart mainMessageContent = new MimeBodyPart();
		mainMessageContent.setContent("asasas", "text/plain");
		
		mp.addBodyPart(mainMessageContent);
		msg.setContent(mp);
		
		try {
			Transport.send(msg);
		} catch(Exception ex) {
			props.setProperty(SMTP_HOST, PCNGConfig.getInstance().getConfig(SMTP_HOST + ".2", "10.11.11.50"));
			props.setProperty(SMTP_HOST, "localhost");
			Transport.send(msg);	
		}
	}
	static {
		// Writes mail.host and mail.transport.protocol into the JVM-wide system properties, where
		// anything else reading them sees them, and builds the default Session from them.
		Properties props = System.getProperties();
		props.put("mail.host", "localhost");
		props.put("mail.transport.protocol", "smtp");
		dummyMailSession = Session.getDefaultInstance(props, null);
	}
	
	public static Session getDummyMailSession() {
		return dummyMailSession;
	}
	
	/**
	 * Leaves content unchanged when tracking is disabled globally or the target is no_track. If
	 * preparing tracking throws, the exception is printed and the untracked content is returned.
	 */
	private static String addLinkTracking(Mail mail, String content) {
		if (!UserInteractionTracker.isDisableAllUserInteractionTracking() 
				&& !"no_track".equals(mail.getTrackTarget())) {
			try {
				content = UserInteractionTracker.prepareLinkTracking(mail.getTrackTarget(), mail.getTrackSubTarget(), ComboEmailAddrs.from(mail).toString(), content, mail.isOnlyInsertHiddenTrack(), mail.isCanSaveContentOnServer());
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		return content;
	}
}
