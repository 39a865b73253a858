/*
 * Holds everything needed to describe one outgoing email: sender, recipients, subject, body,
 * alternate bodies, attachments, custom headers and optional callbacks, plus the tracking target
 * inherited from UserInteractionTarget. Recipients are kept in two parallel forms, plain strings
 * (to, cc, bcc) and InternetAddress objects (to2, cc2, bcc2). Each lookup, removal and visit
 * method walks both forms. Most getters hand out the live collections, so callers that change them
 * change this message. Derived values such as the content type, the effective sender and the track
 * target are worked out on each call rather than stored.
 */
package com.fenvaza.businessobjects;

import com.fenvaza.businessobjects.faces.EmailReceipient;
import com.fenvaza.emailling.EmailTargetReceiver;
import com.fenvaza.emailling.EmailTargetType;
import com.fenvaza.util.EmailUtils;
import com.fenvaza.util.Headers;
import com.fenvaza.util.MimeUtil;
import com.fenvaza.util.ObjectCallBack;
import com.fenvaza.util.ObjectHolder;
import com.fenvaza.util.ObjectObtainer;
import com.fenvaza.util.PCNGConfig;
import com.fenvaza.util.PCNGUtil;
import com.fenvaza.util.StringUtil;
import com.fenvaza.util.VisitorDual;
import com.fenvaza.util.email.EmailAddrUtils;

import java.io.File;
import java.io.InputStream;
import java.io.Serializable;
import java.io.UnsupportedEncodingException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import javax.activation.DataSource;
import javax.mail.Part;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeMessage;

import org.apache.log4j.Logger;

public class Mail extends UserInteractionTarget  implements Serializable,EmailTargetReceiver
{
	private static final long				serialVersionUID					= 2513047171196963970L;
	private static final Logger				logger								= Logger.getLogger(Mail.class);
	/**
	 * The HTML type carries an explicit charset, while the plain-text type relies on the
	 * receiver's default.
	 */
	public static final String				CONTENT_TYPE_HTML					= "text/html; charset=ISO-8859-1";
	public static final String				CONTENT_TYPE_PLAIN_TXT				= "text/plain";
	public static final String				ENCODING_BASE64						= "base64";
	/**
	 * Used as the track target by the UserInteractionTarget constructor when it is given null.
	 */
	public static final String				TARGET_NO_TRACK						= "no_track";
	/**
	 * When the stored track target or sub target equals this marker, getTrackTarget and
	 * getTrackSubTarget return the current subject instead.
	 */
	public static final String				TARGET_BY_SUBJECT					= "UseSubject";
	/**
	 * Static and shared by every instance. getEffectiveFrom looks it up with the lowercased sender
	 * address when the parsed sender has no display name, so keys must be lowercase.
	 */
	private static HashMap<String, String>	emailNickNames						= new HashMap<String, String>();
	static
	{
		emailNickNames.put("support@sender.example", "Sender Co");
		emailNickNames.put("info@sender.example", "Sender Co");
	}
	/**
	 * Read from configuration each time a Mail is constructed, so a later config change affects
	 * only new instances.
	 */
	private String							from								= PCNGConfig.getInstance().getConfig("mail.default.sender");
	/**
	 * The to, cc and bcc lists hold plain address strings. They are checked, visited and cleared
	 * together with the InternetAddress lists to2, cc2 and bcc2.
	 */
	private ArrayList<String>				to									= new ArrayList<String>();
	private ArrayList<String>				cc									= new ArrayList<String>();
	private ArrayList<String>				bcc									= new ArrayList<String>();
	private String							subject;
	private String							content;
	private String							contentType;
	/**
	 * Keyed by MIME type, so adding a second body of the same type replaces the first.
	 */
	private Map<String, String>								alternateContents	= new HashMap<String, String>();
	private String							contentClass;
	private String							replyTo;
	/**
	 * Attachments come from four sources, each in its own map keyed by name. Reusing a name within
	 * one map replaces the earlier entry.
	 */
	private HashMap<String, File>			attachments							= new HashMap<String, File>();
	private HashMap<String, URL>			attachmentURLs						= new HashMap<String, URL>();
	private HashMap<String, ObjectObtainer<InputStream>>			attachmentStreams					= new HashMap<String, ObjectObtainer<InputStream>>();
	private ArrayList<Part>					customBodyParts						= new ArrayList<Part>();
	private HashMap<String, DataSource>		separateAttachments					= new HashMap<String, DataSource>();
	/**
	 * Callback that receives this Mail and a MimeMessage. The code here only stores it and copies
	 * it in clone.
	 */
	private BodyConstrcutor					bodyConstrcutor;
	private String							messageId;
	/**
	 * Can hold several values per header name; getCustomHeader returns them all as a collection.
	 */
	private Headers.CollectionBasedHeaders	customHeaders						= new Headers.CollectionBasedHeaders();
	private String							attachmentBaseHREF;
	/**
	 * When set, it takes precedence over the string from in getEffectiveFrom.
	 */
	private javax.mail.Address				from2;
	private ArrayList<InternetAddress>		to2									= new ArrayList<InternetAddress>();
	private ArrayList<InternetAddress>		cc2									= new ArrayList<InternetAddress>();
	private ArrayList<InternetAddress>		bcc2								= new ArrayList<InternetAddress>();
	private HashMap<String, String>			contentHeaders						= new HashMap<String, String>();
	private boolean							canSaveContentOnServer				= true;
	private boolean							onlyInsertHiddenTrack				= false;
	private ObjectCallBack<String, String>				contentTypeObtainer;
	/**
	 * clone(String) does not copy this field, mimeMessageReceiver or doNotChangeEmailBody, so the
	 * copy keeps their defaults.
	 */
	private ObjectHolder<String>			deliveryStatusReceiver;
	private ObjectHolder<MimeMessage> mimeMessageReceiver;
	private boolean							doNotChangeEmailBody				= false;

	public interface BodyConstrcutor
	{
		void process(Mail src, MimeMessage msg) throws Exception;
	}

	public Mail(final AbstractBO bo)
	{
		super(bo);
	}

	public Mail(final String trackTarget)
	{
		super(trackTarget);
	}

	public Mail(final String trackTarget, final AbstractBO subTarget)
	{
		super(trackTarget, subTarget);
	}

	public Mail(final AbstractBO target, final AbstractBO subTarget)
	{
		super(target, subTarget);
	}

	public Mail(final AbstractBO bo, final String trackSubTarget)
	{
		super(bo, trackSubTarget);
	}

	public Mail(final String trackTarget, final String trackSubTarget)
	{
		super(trackTarget, trackSubTarget);
	}

	public Mail(UserInteractionTarget t)
	{
		// A null target becomes TARGET_NO_TRACK with a null sub target. If t is a Mail tracking by
		// subject, its resolved subject is copied, not the marker.
		this(t == null ? TARGET_NO_TRACK : t.getTrackTarget(), t == null ? (String) null : t.getTrackSubTarget());
	}

	/**
	 * Clones this message, appending the given value to the existing messageId (if any).
	 * 
	 * @param messageIdAppend
	 *            the value to be appended to this existing messageId
	 */
	public Mail clone(String messageIdAppend)
	{
		// Builds the copy from the resolved track target, so a by-subject mail's copy tracks the
		// subject text it had at clone time. Collections are new, but their elements are shared:
		// the File, Part, DataSource and stream-obtainer objects are the same instances in both
		// mails.
		Mail newMail = new Mail(getTrackTarget(), getTrackSubTarget());
		newMail.from = from;
		newMail.to.addAll(to);
		newMail.subject = subject;
		newMail.content = content;
		newMail.contentType = contentType;
		newMail.alternateContents.putAll(alternateContents);
		newMail.contentClass = contentClass;
		newMail.cc.addAll(cc);
		newMail.bcc.addAll(bcc);
		newMail.replyTo = replyTo;
		newMail.attachments.putAll(attachments);
		newMail.attachmentURLs.putAll(attachmentURLs);
		newMail.attachmentStreams.putAll(attachmentStreams);
		newMail.customBodyParts.addAll(customBodyParts);
		newMail.separateAttachments.putAll(separateAttachments);
		newMail.bodyConstrcutor = bodyConstrcutor;
		// A null messageId stays null in the copy. Otherwise the id goes through
		// EmailUtils.stripBrackets, gets "-" plus the suffix appended, and then goes through
		// EmailUtils.wrapWithBrackets; a suffix of "2" gives the copy "...-2".
		if (messageId != null)
		{
			newMail.messageId = EmailUtils.wrapWithBrackets(EmailUtils.stripBrackets(messageId) + "-" + messageIdAppend);
		}
		try
		{
			// merge declares a checked exception, which is wrapped here so that clone needs no
			// throws clause.
			newMail.customHeaders.merge(customHeaders);
		}
		catch (Exception e)
		{
			throw new RuntimeException(e);
		}
		newMail.attachmentBaseHREF = attachmentBaseHREF;
		newMail.from2 = from2;
		newMail.to2.addAll(to2);
		newMail.cc2.addAll(cc2);
		newMail.bcc2.addAll(bcc2);
		newMail.contentHeaders.putAll(contentHeaders);
		newMail.canSaveContentOnServer = canSaveContentOnServer;
		newMail.onlyInsertHiddenTrack = onlyInsertHiddenTrack;
		newMail.contentTypeObtainer = contentTypeObtainer;
		return newMail;
	}

	/*
	 * clone the addresses into the given object.
	 */
	public void cloneAddresses(Mail inst)
	{
		// The sender fields are overwritten, but recipients are appended, so any addresses inst
		// already has are kept and may be duplicated.
		inst.from = from;
		inst.from2 = from2;
		inst.to.addAll(to);
		inst.cc.addAll(cc);
		inst.bcc.addAll(bcc);
		inst.to2.addAll(to2);
		inst.cc2.addAll(cc2);
		inst.bcc2.addAll(bcc2);
	}

	@Override
	public void clearAllRecipients()
	{
		to.clear();
		cc.clear();
		bcc.clear();
		to2.clear();
		cc2.clear();
		bcc2.clear();
	}

	/**
	 * Removes the address from to, cc and bcc.
	 */
	public void removeRecipient(String addr)
	{
		// String removal uses PCNGUtil.remove. For the InternetAddress lists, find selects the
		// entry to remove.
		PCNGUtil.remove(addr, to);
		PCNGUtil.remove(addr, cc);
		PCNGUtil.remove(addr, bcc);
		// and the new address type properties
		PCNGUtil.remove(find(addr, to2), to2);
		PCNGUtil.remove(find(addr, cc2), cc2);
		PCNGUtil.remove(find(addr, bcc2), bcc2);
	}

	/**
	 * Matches the address exactly and case-sensitively, unlike containsRecipient2. It returns the
	 * first match, or null when none is found.
	 */
	private static InternetAddress find(String emailAddr, Collection<InternetAddress> coll)
	{
		for (InternetAddress ia : coll)
		{
			if (emailAddr.equals(ia.getAddress())) { return ia; }
		}
		return null;
	}

	/**
	 * Simply adds a new line to the end of the existing content (creating if necessary).
	 */
	public void addLine(String newLineOfContent)
	{
		// The first line becomes the content as is. Later lines are joined with "\n": "a" followed
		// by addLine("b") gives "a\nb".
		if (content == null)
		{
			content = newLineOfContent;
		}
		else
		{
			content += "\n";
			content += newLineOfContent;
		}
	}

	public String getFrom()
	{
		return from;
	}

	public void setFrom(String from)
	{
		this.from = from;
	}

	public ArrayList<String> getTo()
	{
		return to;
	}

	public void addTo(String to)
	{
		this.to.add(to);
	}

	public String getSubject()
	{
		return subject;
	}

	public void setSubject(String subject)
	{
		this.subject = subject;
	}

	public String getContent()
	{
		return content;
	}

	public void setContent(String content)
	{
		this.content = content;
	}

	public static String guessContentType(String content)
	{
		return MimeUtil.guessContentType(content);
	}

	public String getContentType()
	{
		// An explicit type wins. Without one, the type is guessed from the content on every call
		// and not cached; with no content either, it falls back to plain text.
		if (contentType == null)
		{
			if (content != null)
			{
				return guessContentType(content);
			}
			else
			{
				// let default
				return CONTENT_TYPE_PLAIN_TXT;
			}
		}
		else
		{
			return contentType;
		}
	}

	public void setAsHtml()
	{
		setContentType(CONTENT_TYPE_HTML);
	}

	public void setAsPlainText()
	{
		setContentType(CONTENT_TYPE_PLAIN_TXT);
	}

	public void setContentType(String contentType)
	{
		this.contentType = contentType;
	}

	public ArrayList<String> getCc()
	{
		return cc;
	}

	public void setCc(ArrayList<String> cc)
	{
		this.cc = cc;
	}

	public void addCC(String c)
	{
		// setCc can store null, so the list is recreated before adding.
		if (cc == null)
		{
			cc = new ArrayList<String>();
		}
		cc.add(c);
	}

	public ArrayList<String> getBcc()
	{
		return bcc;
	}

	public void setBcc(ArrayList<String> bcc)
	{
		this.bcc = bcc;
	}

	public void addBCC(String s)
	{
		// Same guard as addCC, because setBcc can store null.
		if (bcc == null)
		{
			bcc = new ArrayList<String>();
		}
		bcc.add(s);
	}

	public String getReplyTo()
	{
		return replyTo;
	}

	public void setReplyTo(String replyTo)
	{
		this.replyTo = replyTo;
	}

	public String getContentClass()
	{
		return contentClass;
	}

	public void setContentClass(String contentClass)
	{
		this.contentClass = contentClass;
	}

	public BodyConstrcutor getBodyConstrcutor()
	{
		return bodyConstrcutor;
	}

	public void setBodyConstrcutor(BodyConstrcutor bodyConstrcutor)
	{
		this.bodyConstrcutor = bodyConstrcutor;
	}

	@Override
	public String toString()
	{
		StringBuilder sb = new StringBuilder("Email: from:  ");
		sb.append(getFrom());
		sb.append(", to ").append(getTo());
		sb.append(", cc: ").append(getCc());
		sb.append(", bcc: ").append(getBcc());
		sb.append(", subject: ").append(subject);
		return sb.toString();
	}

	/**
	 * @param f the attachment file
	 */
	public void addAttachment(File f)
	{
		// Uses the file's own name as the key, so two files with the same name replace each other.
		addAttachment(f.getName(), f);
	}

	/**
	 * @param name
	 *            the name of the attached file. May be null, in which case we
	 *            obtain it from f.getName()
	 */
	public void addAttachment(String name, File f)
	{
		// A null name falls back to the file name. A null file then throws NullPointerException.
		if (name == null)
		{
			name = f.getName();
		}
		attachments.put(name, f);
	}

	public void addAttachment(String name, ObjectObtainer<InputStream> f)
	{
		attachmentStreams.put(name, f);
	}

	/**
	 * Allows to attach a file from a URL source (e.g. an ftp file).
	 * 
	 * @param f
	 *            the attachment source URL
	 */
	public void addAttachment(String name, URL f)
	{
		attachmentURLs.put(name, f);
	}

	/**
	 * 
	 * @return file attachments added
	 */
	public HashMap<String, File> getAttachments()
	{
		return attachments;
	}

	public String getMessageId()
	{
		return messageId;
	}

	public void setMessageId(String mid)
	{
		// Non-empty ids are wrapped by EmailUtils.wrapWithBrackets. Null or empty ids are stored
		// as given.
		if (!StringUtil.getInstance().isEmpty(mid))
		{
			mid = EmailUtils.wrapWithBrackets(mid);
		}
		this.messageId = mid;
	}

	public HashMap<String, ObjectObtainer<InputStream>> getAttachmentStreams()
	{
		return attachmentStreams;
	}

	public HashMap<String, URL> getAttachmentURLs()
	{
		return attachmentURLs;
	}

	public ArrayList<Part> getCustomBodyParts()
	{
		return customBodyParts;
	}

	public void add(Part bp)
	{
		customBodyParts.add(bp);
	}

	public void addCustomHeader(String name, String val)
	{
		customHeaders.add(name, val);
	}

	public Headers.CollectionBasedHeaders getCustomHeaders()
	{
		return customHeaders;
	}

	public Collection<String> getCustomHeader(String name) throws Exception
	{
		Collection<String> coll = customHeaders.get(name);
		// A missing header yields an empty immutable set rather than null, so callers can iterate
		// safely.
		if (coll == null)
		{
			coll = Collections.emptySet();
		}
		return coll;
	
	}

	public boolean isContainsCustomHeader(String name) throws Exception
	{
		Collection<String> coll = customHeaders.get(name);
		// Returns false both for an unknown name and for a name with no values.
		return coll == null ? false : coll.size() > 0;

	}

	public String getAttachmentBaseHREF()
	{
		return attachmentBaseHREF;
	}

	public void setAttachmentBaseHREF(String attachmentBaseHREF)
	{
		this.attachmentBaseHREF = attachmentBaseHREF;
	}

	public void addSeparateAttachment(String name, DataSource f)
	{
		// A null name is taken from the DataSource; a repeated name replaces the earlier source.
		if (name == null)
		{
			name = f.getName();
		}
		separateAttachments.put(name, f);
	}

	public HashMap<String, DataSource> getSeparateAttachments()
	{
		return separateAttachments;
	}

	public ArrayList<InternetAddress> getTo2()
	{
		return to2;
	}

	public void addTo2(InternetAddress a)
	{
		to2.add(a);
	}

	public ArrayList<InternetAddress> getCc2()
	{
		return cc2;
	}

	public void addCc2(InternetAddress a)
	{
		cc2.add(a);
	}

	public ArrayList<InternetAddress> getBcc2()
	{
		return bcc2;
	}

	public void addBcc2(InternetAddress a)
	{
		bcc2.add(a);
	}

	public void addContentHeader(String header, String val)
	{
		contentHeaders.put(header, val);
	}

	public HashMap<String, String> getContentHeaders()
	{
		return contentHeaders;
	}

	public javax.mail.Address getFrom2()
	{
		return from2;
	}

	public void setFrom2(javax.mail.Address from2)
	{
		this.from2 = from2;
	}

	/**
	 * Returns from2 if exists, else from, or null if neither are valid.
	 */
	public javax.mail.Address getEffectiveFrom()
	{
		javax.mail.Address from = null;
		// from2 wins. Otherwise a non-empty from string is parsed into an InternetAddress, and
		// when both are missing or empty the result is null.
		if (getFrom2() != null)
		{
			from = getFrom2();
		}
		else
		{

			if (!StringUtil.getInstance().isEmpty(getFrom()))
			{
				InternetAddress from1 = new InternetAddress();
				try
				{
					EmailReceipient toAdd = EmailAddrUtils.toEmailAddress(getFrom());
					from1.setAddress(toAdd.getEmail());
					String nick = toAdd.getNickName();
					// With no display name in the parsed string, the nickname table is tried with
					// the lowercased address. An address not in the table leaves the display name
					// null.
					if (StringUtil.getInstance().isEmpty(nick))
					{
						nick = emailNickNames.get(toAdd.getEmail().toLowerCase());
					}
					from1.setPersonal(nick);
				}
				catch (Exception e)
				{
					// If parsing fails, the raw from string is used as both the address and the
					// display name.
					logger.warn("Failed to parse from address. Will just use the string format for from: |" + getFrom() + "|");
					from1.setAddress(getFrom());
					try
					{
						from1.setPersonal(getFrom());
					}
					catch (UnsupportedEncodingException e1)
					{
						// A failure to set the display name is only printed; the address set just
						// above is still returned.
						e1.printStackTrace();
					}

				}
				from = from1;
			}

		}
		return from;
	}

	@Override
	public Mail addRecipient(final InternetAddress addr, final EmailTargetType recipientType)
	{
		// InternetAddress recipients go to the to2, cc2 and bcc2 lists. A null type throws
		// NullPointerException in the switch, and an unmatched type adds nothing.
		switch (recipientType)
		{
		case cc:
			addCc2(addr);
			break;
		case bcc:
			addBcc2(addr);
			break;
		case to:
			addTo2(addr);
			break;
		default:
			break;
		}
		return this;
	}

	@Override
	public Mail addRecipient(final String singleEmailAddr, final EmailTargetType type) throws Exception
	{
		// String recipients go to the plain lists through addCC, addBCC and addTo. No format check
		// or duplicate check is made here.
		switch (type)
		{
		case cc:
			addCC(singleEmailAddr);
			break;
		case bcc:
			addBCC(singleEmailAddr);
			break;
		case to:
			addTo(singleEmailAddr);
			break;
		default:
			break;
		}
		return this;
	}

	private static boolean containsRecipient(Collection<String> coll, final String singleEmailAddr)
	{
		for (String s : coll)
		{
			if (singleEmailAddr.equalsIgnoreCase(s)) { return true; }
		}
		return false;
	}

	private static boolean containsRecipient2(Collection<InternetAddress> coll, final String singleEmailAddr)
	{
		for (InternetAddress s : coll)
		{
			if (singleEmailAddr.equalsIgnoreCase(s.getAddress())) { return true; }
		}
		return false;
	}

	@Override
	public boolean isRecipient(final String singleEmailAddr)
	{
		// Searches all six lists, ignoring case, and stops at the first list that contains the
		// address.
		return containsRecipient(to, singleEmailAddr) || containsRecipient(cc, singleEmailAddr)
				|| containsRecipient(bcc, singleEmailAddr) || containsRecipient2(to2, singleEmailAddr)
				|| containsRecipient2(cc2, singleEmailAddr) || containsRecipient2(bcc2, singleEmailAddr);
	}

	public boolean isHasRecipient()
	{
		return !PCNGUtil.isEmpty(to) || !PCNGUtil.isEmpty(to2) || !PCNGUtil.isEmpty(cc) || !PCNGUtil.isEmpty(cc2)
				|| !PCNGUtil.isEmpty(bcc) || !PCNGUtil.isEmpty(bcc2);
	}

	/**
	 * Returns a distinct set of addresses.
	 */
	public Set<String> getAllRecipients()
	{
		// Builds a new set on each call. The set removes only exact duplicates, so two spellings
		// that differ in case both appear.
		HashSet<String> ss = new HashSet<String>();
		// the old type
		ss.addAll(to);
		ss.addAll(cc);
		ss.addAll(bcc);
		// the new address type properties
		for (InternetAddress ia : to2)
		{
			ss.add(ia.getAddress());
		}
		for (InternetAddress ia : cc2)
		{
			ss.add(ia.getAddress());
		}
		for (InternetAddress ia : bcc2)
		{
			ss.add(ia.getAddress());
		}
		return ss;
	}

	/**
	 * Returns the subject when the track target is TARGET_BY_SUBJECT.
	 * 
	 * @see com.fenvaza.businessobjects.UserInteractionTarget#getTrackTarget()
	 */
	@Override
	public String getTrackTarget()
	{
		// The subject is read at call time, so changing the subject after construction changes the
		// reported target.
		if (TARGET_BY_SUBJECT.equals(super.getTrackTarget())) { return getSubject(); }
		return super.getTrackTarget();
	}

	@Override
	public String getTrackSubTarget()
	{
		if (TARGET_BY_SUBJECT.equals(super.getTrackSubTarget())) { return getSubject(); }
		return super.getTrackSubTarget();
	}

	public boolean isCanSaveContentOnServer()
	{
		return canSaveContentOnServer;
	}

	public void setCanSaveContentOnServer(boolean canSaveContentOnServer)
	{
		this.canSaveContentOnServer = canSaveContentOnServer;
	}

	public boolean isOnlyInsertHiddenTrack()
	{
		return onlyInsertHiddenTrack;
	}

	public void setOnlyInsertHiddenTrack(boolean onlyInsertHiddenTrack)
	{
		this.onlyInsertHiddenTrack = onlyInsertHiddenTrack;
	}

	public com.fenvaza.util.ObjectCallBack<String, String> getContentTypeObtainer()
	{
		return contentTypeObtainer;
	}

	public void setContentTypeObtainer(com.fenvaza.util.ObjectCallBack<String, String> contentTypeObtainer)
	{
		this.contentTypeObtainer = contentTypeObtainer;
	}

	public com.fenvaza.util.ObjectHolder<String> getDeliveryStatusReceiver()
	{
		return deliveryStatusReceiver;
	}

	public void setDeliveryStatusReceiver(com.fenvaza.util.ObjectHolder<String> deliveryStatusReceiver)
	{
		this.deliveryStatusReceiver = deliveryStatusReceiver;
	}

	public boolean isDoNotChangeEmailBody()
	{
		return doNotChangeEmailBody;
	}

	public void setDoNotChangeEmailBody(boolean doNotChangeEmailBody)
	{
		this.doNotChangeEmailBody = doNotChangeEmailBody;
	}

	public void addAlternateContent(final String mimeType, final String content)
	{
		alternateContents.put(mimeType, content);
	}

	public Map<String, String> getAlternateContents()
	{
		return alternateContents;
	}

	public ObjectHolder<MimeMessage> getMimeMessageReceiver()
	{
		return mimeMessageReceiver;
	}

	/**
	 * Returns the holder just set so that callers can keep a reference in one expression.
	 */
	public com.fenvaza.util.ObjectHolder<MimeMessage> setMimeMessageReceiver(com.fenvaza.util.ObjectHolder<MimeMessage> mimeMessageReceiver)
	{
		this.mimeMessageReceiver = mimeMessageReceiver;
		return this.mimeMessageReceiver;
	}

	public void visitRecipients(VisitorDual<EmailTargetType, String> v) throws Exception
	{
		// Visits the plain to, cc and bcc lists first, then the InternetAddress lists. An
		// exception from the visitor stops the walk and propagates.
		visitRecipients(EmailTargetType.to, to, v);
		visitRecipients(EmailTargetType.cc, cc, v);
		visitRecipients(EmailTargetType.bcc, bcc, v);
		// the new address type properties
		visitRecipients2(EmailTargetType.to, to2, v);
		visitRecipients2(EmailTargetType.cc, cc2, v);
		visitRecipients2(EmailTargetType.bcc, bcc2, v);
	}

	private static void visitRecipients(final EmailTargetType t,final Collection<String> coll,final VisitorDual<EmailTargetType, String> v) throws Exception
	{
		for (String s : coll)
		{
			v.on(t,s);
		}
	}
	private static void visitRecipients2(final EmailTargetType t,final Collection<InternetAddress> coll,final VisitorDual<EmailTargetType, String> v) throws Exception
	{
		for (InternetAddress s : coll)
		{
			// Only the bare address is passed; any display name on the InternetAddress is not
			// passed on.
			v.on(t,s.getAddress());
		}
	}
}
