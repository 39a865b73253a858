/*
 * Holds a person's name, birth data, gender, email, locale, addresses and contact methods, and
 * derives display names, filtered contact-method lists and per-person storage directories from
 * them. Contact methods are sorted by their active flag when added: active ones go into an ordered
 * list whose first entry is the primary method, and inactive ones go into a map keyed by tracking
 * id. Lookups by name, number or id search the list first and then the map. The contact-method and
 * address collections are transient, so readObject recreates them and they come back empty after
 * deserialization. Names are chosen in order from nickname, then capitalized first and last name,
 * then email, then an active contact method's number.
 */
package com.fenvaza.businessobjects;

import com.fenvaza.businessobjects.faces.PersonBOFace;
import com.fenvaza.communication.ContentCreator;
import com.fenvaza.util.LanguageUtil;
import com.fenvaza.util.PCNGConfig;
import com.fenvaza.util.StringUtil;
import com.fenvaza.util.TelephoneNumber;

import java.io.File;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.StringTokenizer;
import java.util.regex.Pattern;

public class PersonBO extends RecordingPreferenceBO implements
	PersonBOFace, ContentCreator
{
	private static final long serialVersionUID = -8075134808251374314L;

	/**
	 * Predicate that getContactMethodBOs applies after its own active, in-use and parsable checks;
	 * each of the three list getters below passes an anonymous implementation.
	 */
	public static interface Filter
	{
		boolean accept(ContactMethodBO cmBO);
	}

	public PersonBO()
	{
		super();
	}

	public static enum EmailPreference
	{
		PLAIN, HTML;
	};

	/*
	 * Member variables
	 */
	private String firstName;
	private String lastName;
	private String nickName;

	private byte birthDay;
	private byte birthMonth;
	private short birthYear;
	private byte gender;

	/**
	 * email address of this person
	 */
	private String email;

	/**
	 * Defaults to HTML, and getEmailPreference also reports HTML when this has been set to null.
	 */
	private EmailPreference emailPreference = EmailPreference.HTML;

	// transient members are skipped during serialization
	private transient List<ContactMethodBO> contactMethods = new ArrayList<ContactMethodBO>();

	/**
	 * Inactive contact methods keyed by tracking id, so a second inactive method with the same id
	 * replaces the first; Hashtable rejects null keys.
	 */
	private transient Map<Long, ContactMethodBO> inactiveContactMethods = new Hashtable<Long, ContactMethodBO>();

	private transient List<Address> addresses = new ArrayList<Address>();

	private Locale userLocale = Locale.US;

	/**
	 * When positive, getAcousticAdaptationDir uses this id instead of the tracking id to locate
	 * adaptation results.
	 */
	private long mapped_user_id_4_speaker_adaptation;

	private void readObject(ObjectInputStream in) throws IOException,
			ClassNotFoundException
	{
		// Restores the non-transient fields; field initializers do not run on deserialization, so
		// without the three assignments below the transient collections would be null.
		in.defaultReadObject();
		contactMethods = new ArrayList<ContactMethodBO>();
		inactiveContactMethods = new Hashtable<Long, ContactMethodBO>();
		addresses = new ArrayList<Address>();
	}

	public String getFirstName()
	{
		return firstName;
	}

	public void setFirstName(String firstname)
	{
		firstName = firstname;
	}

	public String getLastName()
	{
		return lastName;
	}

	public void setLastName(String lastname)
	{
		lastName = lastname;
	}

	public byte getBirthDay()
	{
		return birthDay;
	}

	public void setBirthDay(byte birthDay)
	{
		this.birthDay = birthDay;
	}

	public byte getBirthMonth()
	{
		return birthMonth;
	}

	public void setBirthMonth(byte birthMonth)
	{
		this.birthMonth = birthMonth;
	}

	public short getBirthYear()
	{
		return birthYear;
	}

	public void setBirthYear(short birthYear)
	{
		this.birthYear = birthYear;
	}

	public byte getGender()
	{
		return gender;
	}

	public void setGender(byte gender)
	{
		this.gender = gender;
	}

	public String getEmail()
	{
		return email;
	}

	public void setEmail(String email)
	{
		// Values StringUtil reports as non-empty are stored lower-cased and trimmed; empty or null
		// values are stored as given.
		if (!StringUtil.getInstance().isEmpty(email))
		{
			email = email.toLowerCase().trim();
		}
		this.email = email;
	}

	public String getBlurredEmail()
	{
		if (email == null)
		{
			return null;
		}
		// Limit -1 keeps trailing empty parts, so "a@" still yields two parts and the '@' survives
		// the rejoin.
		String[] pp = email.split("@", -1);
		for (int j = 0; j < pp.length; j++)
		{
			StringBuilder sb = new StringBuilder();
			for (int i = 0; i < pp[j].length(); i++)
			{
				// Masks indices after a third of the part length and up to two thirds, using
				// integer division; for "johnsmith" (length 9) indices 4 to 6 are masked, giving
				// "john***th", and "example.com" (11) masks 4 to 7, giving "exam****com".
				if (i > pp[j].length() / 3 && i <= pp[j].length() * 2 / 3)
				{
					sb.append("*");
				} else
				{
					sb.append(pp[j].charAt(i));
				}
			}
			pp[j] = sb.toString();
		}
		// With no '@' in the address, the single masked part is returned alone.
		return pp.length > 1 ? pp[0] + "@" + pp[1] : pp[0];
	}

	public Iterator<ContactMethodBO> getContactMethodIterator()
	{
		return contactMethods.iterator();
	}

	public void addContactMethod(ContactMethodBO cm)
	{
		// Sorts by active flag: active methods are appended to the list, and inactive ones are
		// stored under their tracking id, which must then be non-null for the Hashtable.
		if (cm.isActiveBoolean())
		{
			contactMethods.add(cm);
		} else
		{
			inactiveContactMethods.put(cm.getTrackingId(), cm);
		}
	}

	public ContactMethodBO addContactMethod(Long phoneId, String phoneName,
			String originalPhoneNumber, byte active, boolean inUse)
	{
		// Builds a method owned by this person from the given values, files it the same way as
		// addContactMethod(ContactMethodBO), and returns it so the caller can set further fields.
		ContactMethodBO cm = new ContactMethodBO(this);
		cm.setTrackingId(phoneId);
		cm.setName(phoneName);
		cm.setOriginalFormat(originalPhoneNumber);
		cm.setActive(active);
		cm.setInUse(inUse);
		if (cm.isActiveBoolean())
		{
			contactMethods.add(cm);
		} else
		{
			inactiveContactMethods.put(phoneId, cm);
		}
		return cm;
	}

	public List<ContactMethodBO> getContactMethods()
	{
		// Returns the live list, so changes made by the caller change this person's contact
		// methods.
		return contactMethods;
	}

	public ContactMethodBO getPrimaryContactMethod()
	{
		// The primary method is the first entry in insertion order; null when the list is empty.
		if (contactMethods.size() == 0)
		{
			return null;
		}
		return this.contactMethods.get(0);
	}

	public void setContactMethods(List<ContactMethodBO> contactMethods)
	{
		this.contactMethods = contactMethods;
	}

	public int getNumberOfContactMethods()
	{
		return contactMethods.size();
	}

	public int getValidNumberOfContactMethods()
	{
		int count = 0;
		for (ContactMethodBO cm : contactMethods)
		{
			// Counts only methods that are both valid and usable to identify the speaker.
			if(cm.isOriginalNumberValid() && cm.isCanBeUsedToIdentifySpeaker())
			{
				count++;
			}
		}
		return count;
	}

	public ContactMethodBO getContactMethod(String name)
	{
		// Active methods are searched before inactive ones, so an active method wins when names
		// collide; matching is case-sensitive and name must be non-null.
		for (Iterator i = contactMethods.iterator(); i.hasNext();)
		{
			ContactMethodBO cm = (ContactMethodBO) i.next();
			if (name.equals(cm.getName()))
			{
				return cm;
			}
		}

		for (Iterator i = inactiveContactMethods.values().iterator(); i
				.hasNext();)
		{
			ContactMethodBO cm = (ContactMethodBO) i.next();
			if (name.equals(cm.getName()))
			{
				return cm;
			}
		}

		return null;
	}

	/**
	 * 
	 * @param phoneNumber
	 *            the number as the user typed it; it is parsed with
	 *            {@link TelephoneNumber#fromStrng(String)}
	 * @return the active or inactive contact method with the same parsed
	 *         number, or null
	 */
	public ContactMethodBO getContactMethodByPhoneNumber(String phoneNumber)
	{
		// Both sides are compared as parsed TelephoneNumber values, so different typed forms of
		// one number can match; unparsable input returns null without searching.
		TelephoneNumber loc = TelephoneNumber.fromStrng(phoneNumber);
		if (loc == null)
		{
			return null;
		}
		for (ContactMethodBO cmBO : getContactMethods())
		{
			if(loc.equals(cmBO.getOriginalFormatParsed()))
			{
				return cmBO;
			}			
		}
		for (ContactMethodBO cmBO : inactiveContactMethods.values())
		{
			if(loc.equals(cmBO.getOriginalFormatParsed()))
			{
				return cmBO;
			}			
		}
		return null;
	}

	public ContactMethodBO getContactMethod(long contactMethodTrackingId)
	{
		for (Iterator i = contactMethods.iterator(); i.hasNext();)
		{
			ContactMethodBO cm = (ContactMethodBO) i.next();
			if (contactMethodTrackingId == cm.getTrackingId())
			{
				return cm;
			}
		}
		// Falls back to the inactive map, boxing the id as its key; null when neither collection
		// holds it.
		return inactiveContactMethods.get(contactMethodTrackingId);
	}

	public String getNickName()
	{
		return nickName;
	}

	public void setNickName(String nickName)
	{
		if (nickName != null)
		{
			// Stored trimmed, so getPreferredName4Display and the empty check it makes see the
			// trimmed value.
			nickName = nickName.trim();
		}
		this.nickName = nickName;
	}

	/**
	 * return a preferred name: the display name from
	 * {@link PersonBOFace.Util#getPreferredName4Display(PersonBOFace)}, or,
	 * if that is empty, the original format of the first active contact
	 * method
	 * 
	 * @return user's name that would be used to greet him or her
	 */
	public String getPreferredName()
	{
		// The display name already falls back to the email, so the contact-method number is used
		// only when both are empty.
		String s = PersonBOFace.Util.getPreferredName4Display(this);
		
		if (StringUtil.getInstance().isEmpty(s))
		{
			// no name found, fall back to the number of an active contact method
			for (ContactMethodBO cmBO : getContactMethods())
			{
				if (cmBO.isActiveBoolean())
				{
					s = cmBO.getOriginalFormat();
					break;
				}
			}
		}
		// A null left here, from the helper or from a method with no original format, is replaced
		// by getPreferredName4Display, which never returns null.
		if (s == null)
		{
			return getPreferredName4Display();
		}
		return s.trim();
	}

	private static final Pattern charPattern = Pattern.compile("[a-zA-Z]");

	/**
	 * only latin letters are taken as voiceable
	 * 
	 * @return true if the preferred name contains at least one letter a-z or
	 *         A-Z
	 */
	public boolean isHaveVoiceableName()
	{
		// find() succeeds on any single ASCII letter anywhere, so "Jo 123" counts while a purely
		// numeric or non-Latin name does not.
		return charPattern.matcher(getPreferredName()).find();
	}

	/**
	 * simply checking if we have a name to call the user by
	 * 
	 * @return
	 */
	public boolean isDisplayable()
	{
		return !StringUtil.getInstance().isEmpty(getPreferredName());
	}

	/**
	 * a contact method is useable, if it can be used to identify the speaker
	 * and its original format can be parsed
	 * 
	 * @return
	 */
	public boolean isHaveUseableContactMethods()
	{
		for (ContactMethodBO cmBO : getContactMethods())
		{
			if (cmBO.isCanBeUsedToIdentifySpeaker()
					&& cmBO.getOriginalFormatParsed() != null)
			{
				return true;
			}
		}
		return false;
	}

	/**
	 * @return true if the display name is set and is not just the email
	 *         address
	 */
	public boolean isContainingModifiedPreferredName()
	{		
		// With no nickname or names, the display name falls back to the email itself, so this
		// returns false.
		String s = getPreferredName4Display();		
		return !StringUtil.getInstance().isEmpty(s)
				&& !s.equalsIgnoreCase(getEmail());
	}

	public String getPreferredName4Display()
	{
		// A nickname overrides first and last name entirely.
		if (!StringUtil.getInstance().isEmpty(this.nickName))
		{
			return nickName.trim();
		}
		StringBuffer sb = new StringBuffer();
		if (!StringUtil.getInstance().isEmpty(this.firstName))
		{
			// Each space-separated word gets its first letter upper-cased and the rest kept, so
			// "mary ann" becomes "Mary Ann"; StringTokenizer yields no empty tokens, so
			// substring(0, 1) always has a character.
			StringTokenizer st = new StringTokenizer(firstName, " ");
			while (st.hasMoreTokens())
			{
				String s = st.nextToken();
				if (sb.length() > 0)
					sb.append(" ");
				sb.append(s.substring(0, 1).toUpperCase());
				sb.append(s.substring(1));
			}
		}
		if (!StringUtil.getInstance().isEmpty(this.lastName))
		{
			StringTokenizer st = new StringTokenizer(lastName, " ");
			while (st.hasMoreTokens())
			{
				String s = st.nextToken();
				if (sb.length() > 0)
					sb.append(" ");
				sb.append(s.substring(0, 1).toUpperCase());
				sb.append(s.substring(1));
			}
		}
		String s = sb.toString().trim();
		if (StringUtil.getInstance().isEmpty(s))
		{
			// Falls back to the email and then to an empty string, so the result is never null.
			s = getEmail();
		}
		if (s == null) s = "";
		return s.trim();
	}

	public List<Address> getAddresses()
	{
		return addresses;
	}

	public void setAddresses(List<Address> addresses)
	{
		this.addresses = addresses;
	}

	public void addAddress(Long address_id, String address_line1,
			String address_line2, String city, String zipCode,
			String countryCode, String address_name)
	{
		// Every address is built as a USAddress, whatever the countryCode.
		USAddress address = new USAddress();
		address.setTrackingId(address_id);
		address.setAddressLine1(address_line1);
		address.setAddressLine2(address_line2);
		address.setCity(city);
		address.setZipCode(zipCode);
		address.setCountryCode(countryCode);
		address.setAddressName(address_name);
		addresses.add(address);
	}

	public List<ContactMethodBO> getInUseContactMethodBOs()
	{	
		
		return getContactMethodBOs(
		new Filter()
		{
			public boolean accept(ContactMethodBO cmBO)
			{
				// In use here means not temporary, on top of the active, in-use and parsable
				// checks in getContactMethodBOs.
				return !cmBO.isTemporaryNumber();
			};
		});
	}

	public List<ContactMethodBO> getCallableContactMethodBOs()
	{
		return getContactMethodBOs(
		new Filter()
		{
			public boolean accept(ContactMethodBO cmBO)
			{
				return cmBO.isOriginalNumberValid();
			}
		});
	}
	
	public List<ContactMethodBO> getTempContactMethodBOs() {
		return getContactMethodBOs(
		new PersonBO.Filter()
		{
			public boolean accept(ContactMethodBO cmBO)
			{
				return cmBO.isTemporaryNumber();
			}
		});
		
	}
	
	
	public List<ContactMethodBO> getContactMethodBOs(Filter filter)
	{
		ArrayList<ContactMethodBO> al = new ArrayList<ContactMethodBO>();
		for (ContactMethodBO cmBO : contactMethods)
		{
			// Only active, in-use methods with a parsable original format qualify; a null filter
			// keeps all of them, and each call returns a new list.
			if (cmBO.isActiveBoolean() && cmBO.isInUse()
					&& cmBO.getOriginalFormatParsed() != null)
			{
				if (filter == null
						|| filter.accept(cmBO))				
				{
					al.add(cmBO);					
				}
			}			
		}
		return al;
	}



	public int getNumberOfInUseContactMethods()
	{
		return getInUseContactMethodBOs().size();
	}

	/**
	 * create a temporary contact method if not exists, otherwise returns
	 * the existing one that is matching
	 * 
	 * @param phoneNumber
	 * @param suggestedDisplayName
	 * @return
	 */
	public synchronized ContactMethodBO getOrCreateTempContactMethodBO(
			String phoneNumber, String suggestedDisplayName)
	{
		// Synchronized on this person so two concurrent calls of this method cannot both append a
		// temporary method for the same number.
		String parsedFormat = null;
		TelephoneNumber callableFormat = TelephoneNumber
				.fromStrng(phoneNumber);
			if (callableFormat != null)
			{
				parsedFormat = callableFormat.toString();
			}
		for (ContactMethodBO cmBO : this.contactMethods)
		{
			try
			{
				// Parsable input is compared to each method's callable format; unparsable input
				// falls back to an exact match on the original format.
				if (parsedFormat != null
						&& cmBO.getCallableFormat().equals(parsedFormat))
				{
					return cmBO;
				}
				if (parsedFormat == null
						&& cmBO.getOriginalFormat() != null
						&& cmBO.getOriginalFormat().equals(phoneNumber))
				{
					return cmBO;
				}
			}
			catch (Exception e)
			{
				// ignore
			}
		}
		ContactMethodBO callingContactMethodBO = new ContactMethodBO(
				this);
		// The method is added before its fields are set, so where it lands depends on the active
		// state a fresh ContactMethodBO reports.
		addContactMethod(callingContactMethodBO);
		callingContactMethodBO.setOriginalFormat(phoneNumber);
		callingContactMethodBO.setTemporaryNumber(true);
		// Without a suggested name, the number itself becomes the method's name.
		if (StringUtil.getInstance().isEmpty(suggestedDisplayName))
		{
			callingContactMethodBO.setName(phoneNumber);
		} else
		{
			callingContactMethodBO.setName(suggestedDisplayName.trim());
		}
		return callingContactMethodBO;
	}

	public SpeakingSpeedProfile getSpeakingSpeedProfile()
	{
		return SpeakingSpeedProfile.DEFAULT;
	}

	public File getStorageTop()
	{
		return getStorageLoc("");
	}

	public File getStorageLoc(String relativePath)
	{
		// Resolves "<trackingId>/<relativePath>" under the configured audio path; getStorageTop
		// passes "" and so gets "<trackingId>/".
		return PCNGConfig
				.getInstance().getFullAudioFilePath(
						"" + getTrackingId() + "/" + relativePath);
	}

	/**
	 * 
	 * @deprecated
	 * @return a name that does not look like a name and therefore does not
	 *         breach people's privacy
	 */
	@Deprecated
	public String getPreferredName_Hide_Details()
	{
		if (StringUtil.getInstance().isEmpty(this.firstName)
				&& StringUtil.getInstance().isEmpty(this.lastName))
		{
			for (ContactMethodBO cmBO : getContactMethods())
			{
				if (cmBO.isActiveBoolean())
				{
					StringBuffer s = new StringBuffer(cmBO.getDisplayFormat());
					// Keeps the leading digits and the last four characters and replaces the
					// digits between them with 'x'; "555-123-4567" keeps indices 0 to 2 and 8 to
					// 11, giving "555-xxx-4567", while a leading '1' or "?-" prefix keeps one or
					// two more characters.
					int endingStart = 3;
					if (s.charAt(0) == '1')
						endingStart = 4;
					if (s.charAt(1) == '-')
						endingStart = 5;
					for (int i = s.length() - 5; i >= endingStart; i--)
					{
						if ('0' <= s.charAt(i) && s.charAt(i) <= '9')
						{
							s.setCharAt(i, 'x');
						}
					}
					return s.toString();
				}
			}
			// Returned when there are no names and no active contact method.
			return "Subscriber";
		}
		if (StringUtil.getInstance().isEmpty(this.firstName))
			return hideDetail(lastName);
		if (StringUtil.getInstance().isEmpty(this.lastName))
			return hideDetail(firstName);
		// First initial plus the dotted last name.
		return firstName.charAt(0) + ". " + hideDetail(lastName);
	}

	private static String hideDetail(String name)
	{
		StringBuffer sb = new StringBuffer();
		// Keeps the first two and last two characters and dots the rest, so "Example" (7) becomes
		// "Ex...le"; names of four or fewer characters come back unchanged.
		for (int i = 0; i < name.length(); i++)
		{
			if (i >= 2 && i <= name.length() - 3)
				sb.append(".");
			else
				sb.append(name.charAt(i));
		}
		return sb.toString();
	}

	public EmailPreference getEmailPreference()
	{
		if (emailPreference == null)
			return EmailPreference.HTML;
		return emailPreference;
	}

	public void setEmailPreference(EmailPreference emailPreference)
	{
		this.emailPreference = emailPreference;
	}

	/**
	 * a numeric name counts as real unless it is "123456789", any other name
	 * is checked by {@link LanguageUtil}
	 * 
	 * @return
	 */
	public boolean isNameLookLikeReal()
	{
		String name = getPreferredName4Display();
		try
		{
			// Only names that fit an int parse, so longer digit strings and mixed names go on to
			// LanguageUtil.
			Integer.parseInt(name);
			// numeric name
			if ("123456789".equals(name))
				return false;
			else
				return true;
		} catch (Exception e)
		{
			// not numeric
		}
		return LanguageUtil.getInstance().doesItLookLikeRealName(name);
	}

	
	public Locale getUserLocale()
	{
		return userLocale;
	}

	public void setUserLocale(Locale userLocale)
	{
		this.userLocale = userLocale;
	}

	public long getMapped_user_id_4_speaker_adaptation()
	{
		return mapped_user_id_4_speaker_adaptation;
	}

	public void setMapped_user_id_4_speaker_adaptation(
			long mapped_user_id_4_speaker_adaptation)
	{
		this.mapped_user_id_4_speaker_adaptation = mapped_user_id_4_speaker_adaptation;
	}

	public File getAcousticAdaptationDir()
	{
		// Uses the mapped id only when it is positive; zero or negative falls back to this
		// person's tracking id.
		return mapped_user_id_4_speaker_adaptation > 0l ? PCNGConfig
				.getInstance().getFullAudioFilePath(
						mapped_user_id_4_speaker_adaptation
								+ "/adaptation_result") : PCNGConfig
				.getInstance().getFullAudioFilePath(
						getTrackingId() + "/adaptation_result");
	}

	public boolean isHavingAdaptedModel()
	{
		File dir = getAcousticAdaptationDir();
		if (dir.exists())
		{
			// An adapted model counts as present only when a file named "means" exists inside the
			// adaptation directory.
			File f = new File(dir, "means");
			return f.exists();
		}
		return false;
	}
	
	public String toString() {
		// Appends the email to the inherited string when one is set.
		if(email!=null) {
			return super.toString() + " (" + email + ")";
		} else {
			return super.toString();
		}
	}
}
