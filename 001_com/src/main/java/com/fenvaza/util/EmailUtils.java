/*
 * Static helpers for JavaMail messages: they pull readable text out of nested MIME parts, gather
 * recipient addresses from a fixed order of headers and then the body, and dump, save or parse raw
 * headers for debugging. The text getters recurse from the message into its parts, and the Part
 * overload chooses among alternatives. Recipient gathering pushes each address set it finds to a
 * caller's callback and reads back the caller's accepted set to decide whether a body scan is
 * needed. getDetailedLog and getAllRecipients call each other, and a logging flag stops that
 * cycle; several behaviours are read from PCNGConfig on each call.
 */
package com.fenvaza.util;

import com.fenvaza.util.email.EmailAddrUtils;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Comparator;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.Set;
import java.util.TreeSet;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.mail.Address;
import javax.mail.BodyPart;
import javax.mail.Header;
import javax.mail.Message;
import javax.mail.Message.RecipientType;
import javax.mail.MessagingException;
import javax.mail.Multipart;
import javax.mail.Part;
import javax.mail.internet.AddressException;
import javax.mail.internet.MimeBodyPart;
import javax.mail.internet.MimeMessage;
import javax.mail.internet.MimeUtility;
import javax.mail.internet.ParseException;

import org.apache.log4j.Logger;
import org.jsoup.Jsoup;

public class EmailUtils
{
	private static final Logger logger = Logger.getLogger(EmailUtils.class);
	
	public static final String HEADER_X_ORIGINAL_TO = "X-Original-To";

	private static final Pattern EMAIL_ADDR_GRABBER = Pattern.compile("(?i)^(?:To|CC):\\s(.+)$");

	public static String getPlainText(Message message) throws Exception
	{
		// Asks for text/plain inside alternatives, but the result can still hold markup, since a
		// single-part HTML message returns its raw String content; HTML-looking results are
		// reduced to their text.
		String text = getText(message, "text/plain");
		if (MimeUtil.isHtmlContent(text))
		{
			text = getPlainText(text);
		}
		return text;
	}
	
	public static String getPlainText(String html)  throws Exception
	{
		try
		{
		    // On any parse failure the stack trace is printed and the input is returned unchanged.
		    html = Jsoup.parse(html).text();
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
		return html;
	}
	
	public static String getText(Message message)  throws Exception
	{
		return getText(message, null);
	}
	
	/**
	 * Return the primary text content of the message.
	 * @throws Exception 
	 */
	public static String getText(Message message, String targetMimeType)  throws Exception {
	    Object content = message.getContent();
	    // A single-part text body arrives as a String and is returned as is, whatever
	    // targetMimeType says.
	    if (content instanceof String)
		return (String)content;


	    // Non-multipart, non-String content: audio yields an empty string, anything else is logged
	    // when its type is not text and turned into its toString form.
	    if (!(content instanceof Multipart))
	    {
			String contentType = message.getContentType();
			if (contentType != null)
			{
				if (!contentType.startsWith("text"))
				{
					if (contentType.startsWith("audio/"))
					{
						return "";
					}
					
					logger.warn("Exception like: Want to get email text, but Message has unhandled content-type " + contentType);
			    }
			}
			
			// The concatenation turns a null content into "null" instead of throwing.
			return content + "";
	    }
	    
	    Multipart mp = (Multipart)content;
	    // Parts are tried in order and the first non-empty text wins, so an empty first part falls
	    // through to the next; null means no part yielded text.
	    for (int i = 0; i < mp.getCount(); i++)
	    {
			BodyPart bp = mp.getBodyPart(i);
			String s = getText(bp, targetMimeType);
			if (!StringUtil.getInstance().isEmpty(s))
				return s;
	    }
	    
	    return null;
	}
	 
	/**
	 * Recursive worker: text parts give their content, multipart/alternative picks one branch,
	 * other multiparts give the first part with text, and anything else yields null.
	 */
	public static String getText(Part p, String targetMimeType) throws Exception {
	    if (p.isMimeType("text/*")) {
	    	Object content = null;
	    	// getContent can fail with an IOException, such as an unsupported charset; a
	    	// MimeBodyPart then falls back to its undecoded raw stream, and any other Part gives
	    	// an empty string.
	    	try {
	    		content = p.getContent();
	    	} catch (IOException ioe){
	    		logger.warn("Caught " + ioe.getMessage() + ". Try to read the raw stream.");
	    		if (p instanceof MimeBodyPart){
					content = ((MimeBodyPart) p).getRawInputStream();	    			
	    		} else {
	    			logger.warn("Returning empty string as text, as we cannot parse the stream");
	    			return "";
	    		}
	    	}
	    	if (content instanceof String){
	    		return (String)content;
	    	} else if (content instanceof InputStream) {
	    		ByteArrayOutputStream baos = new ByteArrayOutputStream();
	    		// The bytes are decoded with the platform default charset, since new
	    		// String(byte[]) names none.
	    		PCNGUtil.readAll((InputStream) content, baos, 30720L);
	    		return new String(baos.toByteArray());
	    	} else {
	    		logger.warn("Force convert object to string. MimeType was " + p.getContentType() + ". Class=" + content.getClass().getCanonicalName());
	    		return content + "";
	    	}
	    }
	    if (p.isMimeType("multipart/alternative")) {
			// prefer html text over plain text
			Multipart mp = (Multipart)p.getContent();
			String text = null;
			// With a target type only the first part of exactly that type is used; null if none
			// matches, e.g. target text/plain on an alternative holding only text/html.
			if (!StringUtil.getInstance().isEmpty(targetMimeType))
			{
				for (int i = 0; i < mp.getCount(); i++) {
					Part bp = mp.getBodyPart(i);
					if (bp.isMimeType(targetMimeType))
						return getText(bp, targetMimeType);
				}

				return null;
			}
			
			// Without a target, the first text/plain is kept as a fallback, text/html returns at
			// once if non-null, and any other part (such as a nested multipart) returns its result
			// immediately even if null. Plain then html gives html; plain alone gives plain.
			for (int i = 0; i < mp.getCount(); i++) {
			    Part bp = mp.getBodyPart(i);
			    if (bp.isMimeType("text/plain")) {
					if (text == null)
					    text = getText(bp, targetMimeType);
					continue;
			    } else if (bp.isMimeType("text/html")) {
					String s = getText(bp, targetMimeType);
					if (s != null)
					    return s;
			    } else {
					return getText(bp, targetMimeType);
			    }
			}
			return text;
	    } 
	    // Mixed, related and other multiparts return the first part giving non-null text, where an
	    // empty string counts.
	    if (p.isMimeType("multipart/*")) {
			Multipart mp = (Multipart)p.getContent();
			for (int i = 0; i < mp.getCount(); i++) {
			    String s = getText(mp.getBodyPart(i), targetMimeType);
			    if (s != null)
					return s;
			}
	    }

	    return null;
	    
	}

	/**
	 * Depth-first walk over leaf parts; a false from the callback aborts the whole walk and is
	 * passed back up, and true means every leaf was visited.
	 */
	public static boolean visit(
			Part part,
			Visitor_WithException<Part> cb
			) throws Exception {
		
	    // getContent is called on every part, leaf or container, before the callback sees a leaf.
	    Object content = part.getContent();
	    
	    if (content instanceof Multipart)
	    {
	    
		    Multipart mp = (Multipart)content;
		    for (int i = 0; i < mp.getCount(); i++)
		    {
				BodyPart bp = mp.getBodyPart(i);
				boolean b = visit(bp, cb);
				if (!b) {
					return false;
				}
		    }
	    }
	    else
	    {
	    	boolean b = cb.visit(part);
	    	if (!b) {
	    		return false;
	    	}
	    }
	    return true;
	    
	}

	public static boolean isMonitoredTestEmailAddr(String address)
	{
		// Substring tests against fixed values come first; address must be non-null.
		if (address.contains("@customer-test.example") || address.contains("testuser") || address.contains("user@tenant.example") || address.contains("5550100123") || address.contains("555010012")
				|| address.contains("tests1@mail.example") || address.contains("admin@company.example") || address.contains("admin_company.example@company.example") || address.contains("@mail-tester.com")
				|| address.contains("@isnotspam.com")
				)
			return true;
		
		// The configured value is tried both as a full-string regex and as a literal substring; an
		// invalid regex throws PatternSyntaxException from matches before the substring test runs.
		String exceptRE = PCNGConfig.getInstance().getConfig("quavibex.email.force.all.to.quavibex.except");
		if (!StringUtil.getInstance().isEmpty(exceptRE))
		{
			if (address.matches(exceptRE)
					||
					address.contains(exceptRE)
					)
				return true;
		}
		
		return false;
	}


	/**
	 * Removes one leading "<" and one trailing ">", then every CRLF and LF (rejoining folded
	 * lines), then trims; null stays null.
	 */
	public static String normalizeHeaderValue(String header)
	{
		if (header != null)
		{
			header = EmailUtils.stripBrackets(header);
			header = header.replaceAll("\r\n", "");
			header = header.replaceAll("\n", "");
			header = header.trim();
		}
		return header;
	}

	public static Set<String> createEmailAddrSet()
	{
		// TreeSet ordered by COMPARATOR_LONG_STRING_FIRST, so iteration yields longer addresses
		// first and exact duplicates are dropped.
		return new TreeSet<String>(COMPARATOR_LONG_STRING_FIRST);
	}

	public static Set<String> getAllRecipients(Message message) throws Exception
	{
		return getAllRecipients(message,  true);
	}
	/**
	 * Merges every reported set into one long-first set; the obtainer hands back that same set, so
	 * the body-scan count sees what has already been gathered.
	 */
	private static Set<String> getAllRecipients(Message message, boolean withLogging) throws Exception
	{
		final Set<String> emailAddrs = createEmailAddrSet();
		getAllRecipients(message, withLogging, new ObjectCallBack2<Set<String>, String, Boolean>(){

			@Override
			public Boolean get(Set<String> emailsFound, String header)
					throws Exception {
				emailAddrs.addAll(emailsFound);
				// Returning true lets the search run through every source, apart from the
				// explicit-only early return.
				return true;
			}}, 
				new ObjectObtainer<Set<String>>(){

					@Override
					public Set<String> obtain() throws Exception {
						return emailAddrs;
					}});
		return emailAddrs;
	}


	/**
	 * Sources are tried in a fixed order: the explicit header, the original-to headers, all
	 * recipients (or To, Cc and Bcc one by one if parsing fails), X-Quavibex-Original-To again,
	 * then the body. A Boolean.FALSE from the receiver stops the search, while true or null goes
	 * on.
	 */
	public static void getAllRecipients(
			Message message, 
			boolean withLogging,
			ObjectCallBack2<Set<String>,String, Boolean> receiver,

			ObjectObtainer<Set<String>> acceptedEmails
			) throws Exception
	{
		// An explicit header yielding at least one address is reported first; with the
		// explicit-only setting at its default true, nothing else is searched.
		Set<String> quavibexExplicitTos = EmailAddrUtils.getEmailAddresses(message.getHeader("X-Quavibex-Explicit-To"));
		if (quavibexExplicitTos != null)
		{
			if (quavibexExplicitTos.size() > 0)
			{
				if (Boolean.FALSE.equals(receiver.get(quavibexExplicitTos, "X-Quavibex-Explicit-To")))
				{
					return;
				}
				// Don't search any other header, once we know this EXPLICITLY-set header
				if (PCNGConfig.getInstance().getConfigAsBoolean("quavibex.allow.explicit.only", true))
					return;
			}
		}
		
		// Each original-to header is reported even when it yields no addresses or null; the
		// receiver decides what to do with that.
		String[] originalToHeaders = new String[]{"X-Quavibex-Original-To", HEADER_X_ORIGINAL_TO, "X-Gm-Original-To"};
		{	
			for (String header : originalToHeaders)
			{			
				Set<String> addresses = EmailAddrUtils.getEmailAddresses(message.getHeader(header));
				if (Boolean.FALSE.equals(receiver.get(addresses, header)))
				{
					return;
				}
			}
		}
		
		// Once the caller has accepted some address, an X-Original-To-Only header with any true
		// value ends the search before the ordinary recipient headers are read.
		if (acceptedEmails.obtain().size() > 0)
		{
			String[] onlyUseXOriginalToHeaderValues = message.getHeader("X-Original-To-Only");
			if (onlyUseXOriginalToHeaderValues != null)
			{
				for (String val : onlyUseXOriginalToHeaderValues)
				{
					if (PCNGUtil.isTrue(val))
					{
						return;
					}
				}
			}
		}

	
		try {
			// Reported under the label "To" although it holds To, Cc and Bcc together.
			Set<String> addresses = EmailAddrUtils.getEmailAddresses(message.getAllRecipients());
			if (Boolean.FALSE.equals(receiver.get(addresses, "To")))
			{
				return;
			}
		}
		catch(AddressException ae)
		{
			// withLogging is false when called from getDetailedLog, which calls back into this
			// search, so logging here on that path would loop on every AddressException.
			if (withLogging && logger.isDebugEnabled())
			{
				logger.debug("Caught Ignorable Exception:  AddressException from JavaMail native way to get all recipeints. Debug content for mail:\n" + EmailUtils.getDetailedLog(message, null), ae);
			}
			
			// Fallback after the combined parse fails: each recipient header is parsed separately
			// and reported under its own name.
			for (RecipientType rt : new RecipientType[]{RecipientType.TO, RecipientType.CC, RecipientType.BCC})
			{
				String headerName = getHeaderName(rt);
				 
				String[] headerValues = message.getHeader(headerName);
				
				Set<String> addresses = EmailAddrUtils.getEmailAddresses(headerValues);
				if (Boolean.FALSE.equals(receiver.get(addresses, headerName)))
				{
					return;
				}
			}
		}
		
		
		// The Delivered-To header itself is not read; the label only tags this second report of
		// X-Quavibex-Original-To.
		String[] fakedHeader = new String[]{"Delivered-To"};
		{
			Set<String> addresses = EmailAddrUtils.getEmailAddresses(message.getHeader("X-Quavibex-Original-To"));
			for (String header : fakedHeader)
			{
				if (Boolean.FALSE.equals(receiver.get(addresses, header)))
				{
					return;
				}
			}
		}
		
		try{
			// The body is scanned only when fewer accepted addresses count than the configured
			// minimum (default 1). An address counts if it contains "_" or
			// isQuavibexDomainEmailAddr rejects it. Any failure here is printed and swallowed.
			int minimumEmailAddrToGrabFromEmailBody = PCNGConfig.getInstance().getConfigAsInt("quavibex.email.addr.count.to.grab.from.body", 1);
			// With the default minimum of 1, an empty accepted set counts 0 and the body is
			// scanned; one accepted address containing "_" counts 1 and skips the scan.
			int meaningfulEmailAddr = 0;
			for (String email : acceptedEmails.obtain()) {
				if (email.contains("_"))
					meaningfulEmailAddr++;
				else if (!EmailAddrUtils.isQuavibexDomainEmailAddr(email))
					meaningfulEmailAddr++;
			}
			
			if (meaningfulEmailAddr < minimumEmailAddrToGrabFromEmailBody)
			{
				// Without a target getText returns the first text found, which may be HTML; lines
				// are matched as they stand.
				String bodyText = EmailUtils.getText(message);
				grabFromEmailBody(bodyText, false, EMAIL_ADDR_GRABBER, 
						new ObjectCallBack<String, Boolean>(){
	
							@Override
							public Boolean get(String t) throws Exception {
								// Addresses come from the rest of each matched To/CC line; a null
								// result continues, otherwise the receiver's answer is returned,
								// so FALSE stops both the line scan and the search.
								Set<String> ss = EmailAddrUtils.searchEmailAddresses(t);
								if (ss != null)
									return receiver.get(ss, "EmailBody");
								return true;
							}});
			}
		}catch(Exception e){
			e.printStackTrace();
		}
		
	}


	/**
	 * Splits the body into trimmed non-empty lines and passes each distinct group-1 capture per
	 * line to the callback, stopping on its FALSE; the pattern must have capturing group 1.
	 */
	public static void grabFromEmailBody(
			String bodyText, 
			boolean asOneLine,
			Pattern pattern,
			ObjectCallBack<String, Boolean> cb) throws Exception {

		if (bodyText == null)
			return;

		// The limit counts characters in units of 1024: with the default 50, bodies of 51200
		// characters or more are skipped entirely.
		int maxBodyTextLen = PCNGConfig.getInstance().getConfigAsInt("quavibex.mail.audio.url.search.max.body.len.in.kb", 50);

		if (bodyText.length() < maxBodyTextLen * 1024L)
		{		
			if (asOneLine)
			{
				// With asOneLine the whole body becomes a single line, so the pattern sees it at
				// once.
				bodyText = PCNGUtil.replaceNewLines(bodyText, " ");
			}
			
			for (String line : bodyText.trim().split("\n"))
			{
				line = line.trim();
				if (StringUtil.getInstance().isEmpty(line))
				{
					continue;
				}
				
				Matcher matcher = pattern.matcher(line);
				
				// Duplicates are suppressed only within one line; the same text on two lines
				// reaches the callback twice.
				HashSet<String> alreadySeen = new HashSet<String>();
				while(matcher.find()) 
				{
					String matched = matcher.group(1);	
					if (alreadySeen.contains(matched))
						continue;
					alreadySeen.add(matched);
					logger.warn("Obtained audio url from email: " + matched);
					if (Boolean.FALSE.equals(cb.get(matched)))
					{
						return;
					}
				}
			}
		}
		else
		{
			logger.warn("Will not search audio url in very large email body. It's " + bodyText.length() + " bytes, more than " + maxBodyTextLen + "kb.");
		}
	}

	private static final Comparator<String> COMPARATOR_LONG_STRING_FIRST = 
			new Comparator<String>(){
		public int compare(String o1, String o2) {
			if (o1.length() > o2.length())
				return -1;
			if (o1.length()< o2.length())
				return 1;
			return o1.compareTo(o2);				
		}
	};
	
	/**
	 * Any type other than the four compared by identity throws MessagingException.
	 */
	public static String getHeaderName(RecipientType type) throws MessagingException {
		String headerName;
		if (type == RecipientType.TO)
			headerName = "To";
	    else if (type == RecipientType.CC)
	    	headerName = "Cc";
	    else if (type == RecipientType.BCC)
	    	headerName = "Bcc";
	    else if (type == MimeMessage.RecipientType.NEWSGROUPS)
	    	headerName = "Newsgroups";
	    else
	    	throw new MessagingException("Invalid Recipient Type");
		return headerName;
	}


	/**
	 * Exceptions are printed and swallowed, so text built before a failure is still returned.
	 * Headers are split by whether the name contains "quavibex", ignoring case.
	 */
	public static String getDetailedLog(
			Message message,
			String msgLogName
			) throws Exception
	{
		StringBuilder sb = new StringBuilder();
		try {
			if (msgLogName != null)
			{
				sb.append("Debug content for " + msgLogName).append("\n");
			}
			sb.append("From: ").append(EmailAddrUtils.getFrom(message)).append("\n");
			

			// The inner catch keeps the header dump below even when recipient parsing fails.
			try {
				sb.append("To: ").append(toString(EmailAddrUtils.getRecipients(message, RecipientType.TO))).append("\n");
				sb.append("CC: ").append(toString(EmailAddrUtils.getRecipients(message, RecipientType.CC))).append("\n");
				sb.append("BCC: ").append(toString(EmailAddrUtils.getRecipients(message, RecipientType.BCC))).append("\n");
				// withLogging false keeps the recipient search from calling back into this method.
				sb.append("AllRecipientsFull: ").append(getAllRecipients(message, false)).append("\n");
			} catch (Exception e) { e.printStackTrace(); }
			
			sb.append("== Original Vendor Headers ==\n");
			sb.append(getAllHeaders(message, new ObjectCallBack<String, Boolean>(){

				@Override
				public Boolean get(String t) throws Exception {
					return t.toLowerCase().contains("quavibex");
				}}));
			sb.append("== Original None-Vendor Headers ==\n");
			sb.append(getAllHeaders(message, new ObjectCallBack<String, Boolean>(){

				@Override
				public Boolean get(String t) throws Exception {
					return !t.toLowerCase().contains("quavibex");
				}}));

		} catch (Exception e) { e.printStackTrace(); }
		return sb.toString();
	}

	public static String getAllHeaders(Message message, ObjectCallBack<String,Boolean> filter) throws Exception
	{
		StringBuilder sb = new StringBuilder();
		// Only a Boolean.FALSE from the filter skips a header; true or null keeps it, and a null
		// filter keeps all.
		for (Enumeration headerEnum = message.getAllHeaders(); headerEnum.hasMoreElements();) 
		{
			Header header = (Header)headerEnum.nextElement();
			
			String name = header.getName();
			if (filter != null)
			if (Boolean.FALSE.equals(filter.get(name)))
				continue;
			
			sb.append(name).append(": ").append(header.getValue()).append("\n");
		}
		return sb.toString();
	}

	/**
	 * A null array prints as "null"; entries are joined with ", " using each Address's toString.
	 */
	private static String toString(Address[] addrs) {
		if (addrs == null)
			return "null";
		StringBuilder sb = new StringBuilder();
		for (Address a : addrs)
		{
			if (sb.length()> 0)
				sb.append(", ");
			sb.append(a);
		}
		return sb.toString();
	}

	public static boolean hasHeaderValue(Message message, String name, String val) throws Exception
	{
		// Exact, case-sensitive comparison against every value; val must be non-null when the
		// header exists.
		String[] values = message.getHeader(name);
		if (values != null && values.length > 0)
		{
			for (String value : values)
			{
				if (val.equals(value))
					return true;
			}
		}
		return false;
	}
	
	public static String getMsgId(Message message) throws MessagingException
	{
		// Returns the first non-empty Message-ID value, or null when the header is absent or every
		// value is empty.
		String[] msgIds = message.getHeader("Message-ID");
		
		if (msgIds != null)
		{
			if (msgIds.length > 0)
			{
				for (String msgId : msgIds)
				{
					if (!StringUtil.getInstance().isEmpty(msgId))
						return msgId;
				}
			}
		}
		
		return null;
		
	}

	public static String getFirstHeader(Message message, String header) throws MessagingException
	{
		// Unlike getMsgId, the first value is returned even if empty.
		String[] values = message.getHeader(header);
		if (values != null)
		{
			if (values.length > 0)
			{
				return values[0];
			}
		}
		return null;
	}

	public static void save4Debug(Message message)
	{
	    try
	    {
	    	// Several Message-ID values are joined with "-" to form the file-name part; with none,
	    	// nothing is saved, and no failure escapes since Throwable is caught.
	    	StringBuilder msgIds = new StringBuilder();
	    	String[] msgIdHeader = message.getHeader("Message-ID");
	    	if (msgIdHeader != null)
	    	{
	    		if (msgIdHeader.length > 0)
	    		{
	    			for (String msgId : msgIdHeader)
	    			{
	    				if (msgIds.length() > 0)
	    					msgIds.append("-");
	    				msgIds.append(msgId);
	    			}
	    		}
	    	}
	    	
	    	if (msgIds.length() == 0)
	    	{
	    		logger.warn("Unable to save msg for debug, since no messageId is present in message object");
	    	}
	    	else
	    	{
	        	save4Debug(message, msgIds.toString());
	    	}
	    }
	    catch(Throwable th)
	    {
	    	logger.warn("Save for debug failed.", th);
	    }
	}
	

	public static boolean save4Debug(Message message, String partialName)
	{
	    try
	    {
	    	// The name is made file-safe before it becomes part of a new temp file name; any
	    	// failure gives false.
	    	String safeName = PCNGUtil.toSafeFileName(partialName, false);
	        File file = PCNGConfig.getInstance().getNewTempFileName("debug-email." + safeName + ".eml");
	        logger.warn("Saving mail for debug for partial name |" + partialName + "| in " + file.getAbsolutePath());
	        save(message, file);
	        return true;
	    }
	    catch(Throwable th)
	    {
	    	logger.warn("Save for debug failed.", th);
	    }
	    return false;
	}
	
	public static void save(Message message, File file) throws Exception {
		FileOutputStream output = new FileOutputStream(file);
		// The stream is closed in finally, so a failed writeTo does not leak it, though a partly
		// written file stays.
		try {
			message.writeTo(output);
		} finally {
			output.close();
		}
	}
	
	public static String getFileName(Part part) throws MessagingException
	{
		try
		{
			return part.getFileName();
		}catch(ParseException pe)
		{
			// On ParseException the Content-Disposition values are scanned with newlines turned
			// into spaces, returning the first quoted filename; an unquoted filename yields null.
			String[] vals = part.getHeader("Content-Disposition");
			if (vals != null)
			{
				for (String val : vals)
				{
					val = PCNGUtil.replaceNewLines(val, " ");
					Pattern pattern = Pattern.compile(".*filename=\"([^\"]*)\".*");
					Matcher matcher = pattern.matcher(val);
					if (matcher.matches()) 
					{
						return matcher.group(1);
					}
				}
			}
			return null;
		}
	}
	
	/**
	 * returns all the msg headers as well as the message start without headers.
	 * As far as this function knows, it MIGHT return an empty list of headers.
	 * But after the first blank line, it knows it's done with headers
	 */
	public static ObjectPair<CaseInsensitiveMap<String>, String> parseHeaderedMessage(String msg) throws Exception {
		
		String prevHeader = null;
		StringBuilder prevVal = null;
		CaseInsensitiveMap<String> map = new CaseInsensitiveMap<String>();
		// Each pass cuts one line off the front of msg, so msg ends as the text after the blank
		// line; if no newline is left, the loop stops and the remaining tail, even a header line,
		// is returned as the body.
		while(true) 
		{
			int newline = msg.indexOf("\n");
			if (newline < 0)
				break;
			String currentLine = msg.substring(0, newline);
			msg = msg.substring(newline + 1);
			if (StringUtil.getInstance().isEmpty(currentLine))
				break;
			
			
			if (currentLine.endsWith("\r"))
				currentLine = currentLine.substring(0, currentLine.length() - 1);
			
			// Continuation lines are trimmed and appended with no space between; e.g. "Subject:
			// a\n b\n\nbody" gives Subject "ab" and body "body".
			if (Character.isWhitespace(currentLine.charAt(0)))
			{
				// If we preceded this with a white spaced line, then we must continue the previous header
				if (prevVal != null)
				{
					prevVal.append(decodePossibleMimeText(currentLine.trim()));
				}
			}
			else
			{
				// A header is stored only when the next non-continuation line starts, or after the
				// loop.
				if (prevHeader != null)
				{
					map.put(prevHeader, prevVal.toString().trim());
					prevHeader = null;
					prevVal = null;
				}
				
				int colon = currentLine.indexOf(":");
				// Lines with no colon, or with one at position 0, are dropped, and continuation
				// lines after them are ignored because prevVal is null.
				if (colon > 0)
				{
					prevHeader = currentLine.substring(0, colon).trim();
					prevVal = new StringBuilder();
					prevVal.append(decodePossibleMimeText(currentLine.substring(colon + 1).trim()));
				}
			}
		}
		
		if (prevHeader != null)
			map.put(prevHeader, prevVal.toString().trim());
		
		return new ObjectPair<CaseInsensitiveMap<String>, String>(map, msg);
		
	}

	private static String decodePossibleMimeText(String phrase) throws Exception {
		// This will help us parse MIME-encoded From display names
		
		if (phrase != null)
		{
			// Only phrases starting with "=" are decoded; on failure the error is logged and the
			// phrase is returned unchanged.
			if (phrase.startsWith("="))
			{
				try{	
					phrase = javax.mail.internet.MimeUtility.decodeText(phrase);
				}catch(Exception e){ 
					logger.error("Failed to decode mime text? |" + phrase + "|", e);
				}
			}
		}
		return phrase;
	}

	/**
	 * What happen if I give it aa?
	 * This should return aa
	 * 
	 */
	public static String stripBrackets(String s)
	{
		if (s != null)
		{
			// Each side is handled on its own: "<aa" and "aa>" both become "aa".
			if (s.startsWith("<"))
				s = s.substring(1);
			if (s.endsWith(">"))
				s = s.substring(0, s.length() - 1);
		}
		return s;
	}
	
	/*
	 * what happen if i give it <aa>?
	 * This should return <aa>
	 * 
	 */
	public static String wrapWithBrackets(String s)
	{
		if (s != null)
		{
			// Each missing bracket is added on its own: "aa" and "<aa" both become "<aa>".
			if (!s.startsWith("<"))
				s = "<" + s;
			if (!s.endsWith(">"))
				s = s + ">";
		}
		return s;
	}
	
	public static String decodeBrokenISO8859(String s) throws Exception
	{
		if (s!= null)
		{
			// Only ISO-8859-1 encoded words (prefix matched case-insensitively) are touched;
			// spaces become "_" because an RFC 2047 encoded word may not contain spaces and in Q
			// encoding "_" stands for a space. Decode failures leave the input unchanged.
			if (s.toLowerCase().startsWith("=?iso-8859-1?") && s.endsWith("?="))
			{
				try{	
					s = MimeUtility.decodeText(s.replaceAll(" ", "_"));
				}catch(Exception e){ }
			}
		}
		return s;
	}

	
}
