/*
 * Models a subscriber account: a person who owns contacts, contact groups, user groups and a
 * per-account RSA key pair that protects config property values. Contacts are found by tracking id
 * or email in an active list and in a map keyed by id, and non-positive ids resolve to a built-in
 * "unknown speaker" contact. getCallContactTarget builds on these lookups to pick or create the
 * contact and method to dial. Config properties pass through _getConfigProperty, which decrypts
 * values produced by encryptMyData and can fall back to the parent account. When master encryption
 * is on, generateKeys or the key setters must run first, because encryptMyData leaves values as
 * plain text until a private key exists.
 */
package com.fenvaza.businessobjects;

import com.fenvaza.communication.CallContactCommandDetails;
import com.fenvaza.crypto.CryptoUtils;
import com.fenvaza.crypto.CryptoUtils2;
import com.fenvaza.crypto.CryptoWorkerRegistra;
import com.fenvaza.crypto.StreamEncryption;
import com.fenvaza.domain.EmailAddressOwnerFace;
import com.fenvaza.domain.EmailAddressProvider;
import com.fenvaza.util.AccountUtil;
import com.fenvaza.util.CacheAware;
import com.fenvaza.util.LifeSpan;
import com.fenvaza.util.PCNGConfig;
import com.fenvaza.util.PCNGUtil;
import com.fenvaza.util.StringUtil;
import com.fenvaza.util.email.EmailAddrUtils;
import com.fenvaza.web.util.filters.GeneralThreadLocalFilter;

import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.security.KeyFactory;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.SecureRandom;
import java.security.interfaces.RSAPrivateKey;
import java.security.interfaces.RSAPublicKey;
import java.security.spec.PKCS8EncodedKeySpec;
import java.security.spec.RSAKeyGenParameterSpec;
import java.security.spec.X509EncodedKeySpec;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;

import org.apache.commons.beanutils.BeanUtils;
import org.apache.log4j.Logger;

public class SubscriberBO extends PersonBO implements EmailAddressOwnerFace, EmailAddressProvider, CacheAware, LifeSpan, VoicemailOwnerInfo {
    private static final Logger logger = Logger.getLogger(SubscriberBO.class);

    private static final long serialVersionUID = -683033664385124048L;

    public static final String SUBSCRIBER_OBJ = "subscriberObj";

    public static enum DisplayExpereincedFeatures {
        fromParent,
        No,
        Yes
    };

    public static enum CustomerPriviledgeType {
        Free_PostTrial,
        Free_InTrial,
        Basic,
        Primium,
        Ultimate
    };

    public static enum UserRole {
        Customer, NexiStaff, God
    };

    /**
     * A single shared instance built by the no-arg constructor, so it carries its own placeholder
     * unknown-speaker contact and empty collections.
     */
    public static final SubscriberBO GENERIC_HOST = new SubscriberBO();

    // password hash
    private byte[] passwordHash;

    private byte user_type_id;
    /**
     * Transient collections are not serialized; readObject rebuilds them empty after
     * deserialization, and they must be repopulated by the caller.
     */
    transient private Set<ContactGroupBO> contactGroups = new HashSet<ContactGroupBO>();

    transient private List<ContactBO> contacts = new ArrayList<ContactBO>();

    /**
     * Keyed by contact tracking id and filled by addContact for every contact, active or not, so
     * getContact(long) can still resolve contacts that are missing from the active list.
     */
    transient private Map<Long, ContactBO> inActiveContacts = Collections.synchronizedMap(new HashMap<Long, ContactBO>());
    private byte[] publicKey;
    private byte[] encIndexKey;
    private byte[] encPrivateKey;
    /**
     * Wraps the placeholder contact created in the constructor; getContact(long) returns its owner
     * for any id that is zero or negative.
     */
    private ContactMethodBO unIdentifiedCallerId;

    private String passcode;

    private boolean god;
    private Date memberSince = new Date();

    private boolean actingUser;

    /**
     * Transient but not rebuilt in readObject, so it is null after deserialization until
     * setBelong2Groups runs; every reader in this class checks for null first.
     */
    transient private List<UserGroup> belong2Groups;

    /**
     * defaultReadObject leaves transient fields null, so the three collections are recreated here;
     * without this, addContact or getContact would throw on a deserialized instance.
     */
    private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException {
        in.defaultReadObject();
        contactGroups = new HashSet<ContactGroupBO>();
        contacts = new ArrayList<ContactBO>();
        inActiveContacts = Collections.synchronizedMap(new HashMap<Long, ContactBO>());
    }

    private DisplayExpereincedFeatures displayExpereincedFeatures;

    /**
     * New subscribers start with 10 invites unless a setter or loader changes the count.
     */
    private int numberOfInvitesAvailable = 10;

    private UserRole userRole = UserRole.Customer;

    private boolean readOnly;

    private String defaultDecodeConfigName;

    private boolean publishAllRecordings;

    // when true. We supress all offensive words from transcript.
    private boolean supressOffensiveWords = true;

    private String defaultTelephone;

    private String companyName;

    private String jobTitle;

    private boolean receiveIntermediateStatusNotification = false;

    private boolean receiveTranscriptByEmail;

    private boolean explicitFullPurge;

    private long sharedPaymentFromSubscriberId;

    private boolean paying;

    private Date deactivatedAt;

    private SubscriberBO subAccountsOf;

    private String alternateId;

    private long referralPartnerId;

    private String additionalEmails;

    public static SubscriberBO getThreadLocalSubscriber() {
        return GeneralThreadLocalFilter.getSubscriber();
    }

    /**
     * Each subscriber gets its own placeholder contact named "unknown speaker" whose tracking id
     * is marked immutable and whose owner is this subscriber. It is reached through
     * unIdentifiedCallerId and returned for calls from speakers who cannot be matched to a real
     * contact.
     */
    public SubscriberBO() {
        ContactBO contact4UnIdentifiedCaller = new ContactBO();
        contact4UnIdentifiedCaller.setImuteableTrackingId(true);
        contact4UnIdentifiedCaller.setContactOf(this);
        contact4UnIdentifiedCaller.setFirstName("unknown");
        contact4UnIdentifiedCaller.setLastName("speaker");

        unIdentifiedCallerId = new ContactMethodBO(contact4UnIdentifiedCaller);
        unIdentifiedCallerId.setOriginalFormat("unIdentified.CallerId");
    }

    /**
     * For caching.
     */
    public final CacheAware cloneMe() {
        // createNew lets a subclass return its own type. Config properties are copied before
        // BeanUtils copies the bean properties, which are copied by reference, so collections and
        // arrays end up shared with this instance. Any reflection failure is wrapped in a
        // RuntimeException.
        SubscriberBO newBO = createNew();
        newBO.copyConfigProperties(this);
        try {
            BeanUtils.copyProperties(newBO, this);
            return newBO;
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    protected SubscriberBO createNew() {
        return new SubscriberBO();
    }

    public boolean isCacheable() {
        // isVerified always returns true here, so in practice only the active flag decides
        // cacheability.
        return isActiveBoolean() && isVerified();
    }

    public ContactBO getContactById(long contactId) {
        // Goes through getContacts, so an acting user always gets null, unlike getContact(long),
        // which reads the contacts field directly.
        for (ContactBO cbo : getContacts()) {
            if (cbo.getTrackingId() == contactId) {
                return cbo;
            }
        }
        return null;
    }

    public Set<ContactGroupBO> getContactGroups() {
        return contactGroups;
    }

    public void setContactGroups(Set<ContactGroupBO> contactGroups) {
        this.contactGroups = contactGroups;
    }

    public void addContactGroup(ContactGroupBO cg) {
        contactGroups.add(cg);
    }

    public PersonBO findPerson(long personId) {
        // The subscriber matches its own tracking id first; any other id is resolved as a contact,
        // including the unknown-speaker fallback for non-positive ids.
        if (getTrackingId() == personId) {
            return this;
        }else {
            return getContact(personId);
        }
    }
    
    /**
     * Lookup order is the active list, then the id map, then the fallback. For example, id 42
     * found in neither returns null, while id 0 or -1 returns the unknown-speaker contact.
     */
    public ContactBO getContact(long contactTrackingId) {
        for (Iterator<ContactBO> it = contacts.iterator(); it.hasNext();) {
            ContactBO cbo = it.next();
            if (cbo.getTrackingId() == contactTrackingId) {
                return cbo;
            }
        }

        ContactBO cbo = inActiveContacts.get(contactTrackingId);
        if(cbo != null) {
            return cbo;
        }

        if (contactTrackingId > 0) {
            //if the contactTrackingId is a valid contact ID, then the contact must have
            //been created and should be retrieved, otherwise, we return null
            return null;
        }
        
        return (ContactBO) unIdentifiedCallerId.getBelongTo();
    }

    public PersonBO getContact(String contactEmailAddr) {
        // An empty address yields null. The subscriber's own email matches ignoring case, while
        // contacts are compared with StringUtil.equals, and only the active contacts list is
        // searched.
        if (StringUtil.getInstance().isEmpty(contactEmailAddr)){
            return null;
        }else if (contactEmailAddr.equalsIgnoreCase(getEmail())){
            return this;
        }else {
            for (ContactBO cbo : contacts) {
                if (StringUtil.getInstance().equals(contactEmailAddr, cbo.getEmail())){
                    return cbo;
                }
            }
            return null;
        }
    }

    public void addContact(ContactBO contact) {
        // Only active contacts join the list, but every contact is keyed by tracking id in the
        // map, so a contact added before its tracking id is set is stored under that unset id.
        if (contact.isActiveBoolean()) {
            contacts.add(contact);
        }
        inActiveContacts.put(contact.getTrackingId(), contact);
    }

    public int getNumberOfContacts(){
        return getContacts().size();
    }
    
    public List<ContactBO> getContacts() {
        // Acting users see no contacts; the returned list is immutable, so callers must not add to
        // it in that case.
        if (actingUser) {
            return Collections.emptyList();
        }
        return contacts;
    }

    public void setContacts(List<ContactBO> contacts) {
        this.contacts = contacts;
    }

    public HashSet<ContactGroupBO> getGroupsByContact(ContactBO cbo) {
        // Builds a new set on each call by asking every group whether it contains the contact, so
        // the cost grows with the number of groups.
        HashSet<ContactGroupBO> hs = new HashSet<ContactGroupBO>();
        for (Iterator<ContactGroupBO> it = contactGroups.iterator(); it.hasNext();) {
            ContactGroupBO cgbo = it.next();
            if (cgbo.contains(cbo)) {
                hs.add(cgbo);
            }
        }
        return hs;
    }

    public byte[] getPasswordHash() {
        return passwordHash;
    }

    public void setPasswordHash(byte[] passwordHash) {
        this.passwordHash = passwordHash;
    }

    public byte[] getEncryptedIndexKey() {
        return encIndexKey;
    }

    public byte[] getEncryptedPrivateKey() {
        return encPrivateKey;
    }

    public byte[] getPublicKey() {
        return publicKey;
    }

    /**
     * Creates a fresh RSA pair with the key size and public exponent from CryptoUtils, storing the
     * public key in X.509 form and the private key in PKCS#8 form. With master encryption on, the
     * private key is hex-encoded, encrypted by the master worker and kept as the bytes of that
     * string; decryptMyData(byte[]) reverses exactly these steps. Calling it again replaces both
     * keys, and values encrypted with the old pair cannot then be decrypted.
     */
    public void generateKeys() throws Exception {

        SecureRandom rand = new SecureRandom();
        KeyPairGenerator kpg = KeyPairGenerator.getInstance("RSA");
        RSAKeyGenParameterSpec params = new RSAKeyGenParameterSpec(CryptoUtils.RSA_KEY_SIZE, CryptoUtils.RSAPublicExp);
        kpg.initialize(params, rand);
        KeyPair kp = kpg.generateKeyPair();

        RSAPrivateKey priKey = (RSAPrivateKey) kp.getPrivate();
        RSAPublicKey pubKey = (RSAPublicKey) kp.getPublic();

        
        publicKey = pubKey.getEncoded();
        encPrivateKey = priKey.getEncoded();
        
        if (CryptoUtils2.isEnableMasterEncryption()) {
            String clearPrivateKey = PCNGUtil.bytesToHex(encPrivateKey);
            String enc = CryptoWorkerRegistra.masterEncryption().encrypt(clearPrivateKey);
            encPrivateKey = enc.getBytes();
        }
    }

    public ContactGroupBO getGroup(long groupTrackingId) {
        for (Iterator<ContactGroupBO> it = contactGroups.iterator(); it.hasNext();) {
            ContactGroupBO g = it.next();

            if (g.getTrackingId() == groupTrackingId) {
                return g;
            }
        }
        return null;
    }

    public Set<String> getContactMethodNamesUsed() {
        // Acting users get an empty immutable set, matching getContacts.
        if (actingUser) {
            return Collections.emptySet();
        }
        // Collects non-empty method names from every contact method of every active contact, plus
        // the subscriber's own contact methods; the set removes duplicates.
        HashSet<String> hs = new HashSet<String>();
        for (Iterator<ContactBO> it = contacts.iterator(); it.hasNext();) {
            ContactBO cbo = it.next();
            for (Iterator<ContactMethodBO> it2 = cbo.getContactMethodIterator(); it2.hasNext();) {
                ContactMethodBO cm = it2.next();
                if (!StringUtil.getInstance().isEmpty(cm.getName())) {
                    hs.add(cm.getName());
                }
            }
        }
        for (Iterator<ContactMethodBO> it = getContactMethods().iterator(); it.hasNext();) {
            ContactMethodBO cm = it.next();
            if (!StringUtil.getInstance().isEmpty(cm.getName())) {
                hs.add(cm.getName());
            }
        }
        return hs;
    }

    public byte getDefault_recording_method_id() {
        return getRecordingOption();
    }

    public void setDefault_recording_method_id(byte default_recording_method_id) {
        setRecordingOption(default_recording_method_id);
    }

    public byte getUser_type_id() {
        return user_type_id;
    }

    public void setUser_type_id(byte user_type_id) {
        this.user_type_id = user_type_id;
    }

    /**
     * The temporary contact is linked to this subscriber but is not added to its contacts. Without
     * a suggested name, the phone number becomes the last name; otherwise the name is parsed into
     * first and last parts. The contact is flagged unknown, and the returned method's owner is
     * that contact.
     */
    public ContactMethodBO createTempContactBO(String phoneNumber, String suggestedName) throws Exception {
        ContactBO cbo = new ContactBO();
        cbo.setContactOf(this);
        if(StringUtil.getInstance().isEmpty(suggestedName)){
            cbo.setLastName(phoneNumber);
        }else{
            PersonName.Util.populate(suggestedName, cbo);
        }
        cbo.setUnknown(true);
        ContactMethodBO callingContactMethodBO = cbo.getOrCreateTempContactMethodBO(phoneNumber, suggestedName);
        return callingContactMethodBO;
    }

    /**
     * Resolves in three steps: a positive contact id is looked up first; if that fails, the number
     * is matched against each active contact's phone numbers; if that also fails, a temporary
     * unknown contact is built for the number. When the id lookup succeeds, the requested contact
     * method is used, or a temporary method is created for a non-empty number. The returned target
     * captures both results as final values.
     */
    public CallContactCommandDetails.CallContactTarget getCallContactTarget(CallContactCommandDetails callCommand) throws Exception {
        ContactMethodBO cmBO = null;
        ContactBO contactBOTemp = null;
        // An id of zero or less skips the lookup, so getContact's unknown-speaker fallback is
        // never reached from here.
        if (callCommand.getContact2Call() > 0) {
            contactBOTemp = getContact(callCommand.getContact2Call());
        }
        // if it is a new number, we create a contact for it.
        if (contactBOTemp == null) {
            if (callCommand.getContact_Number2Dial() != null) {
                for (ContactBO cbo : getContacts()){
                    cmBO = cbo.getContactMethodByPhoneNumber(callCommand.getContact_Number2Dial());
                    if(cmBO != null){
                        contactBOTemp = cbo;
                        break;
                    }
                }
            }
            if (contactBOTemp == null) {
                cmBO = createTempContactBO(callCommand.getContact_Number2Dial(), null);
                contactBOTemp = (ContactBO) cmBO.getBelongTo();
            }
        } else {
            cmBO = contactBOTemp.getContactMethod(callCommand.getContact_ContactMethod2Use());
            if (cmBO == null && !StringUtil.getInstance().isEmpty(callCommand.getContact_Number2Dial())) {
                cmBO = contactBOTemp.getOrCreateTempContactMethodBO(callCommand.getContact_Number2Dial(), (String) null);
            }
        }
        final ContactBO contactBO = contactBOTemp;
        final ContactMethodBO contactMethod2Call = cmBO;
        assert contactBO != null;

        return new CallContactCommandDetails.CallContactTarget() {
            public ContactBO getContact2Call() {
                return contactBO;
            }

            public ContactMethodBO getContactMetho2Call() {
                return contactMethod2Call;
            }
        };
    }

    public ContactMethodBO getUnIdentifiedCallerId() {
        return unIdentifiedCallerId;
    }

    public String getPasscode() {
        // Callers always get a string: a null passcode reads as "".
        if(passcode == null){
            return "";
        }
        return passcode;
    }

    public void setPasscode(String passcode) {
        this.passcode = passcode;
    }

    public boolean isGod() {
        return god;
    }

    public void setGod(boolean god) {
        this.god = god;
    }

    public Date getMemberSince() {
        return memberSince;
    }

    public void setMemberSince(Date memberSince) {
        this.memberSince = memberSince;
    }

    public boolean isActingUser() {
        return actingUser;
    }

    public void setActingUser(boolean actingUser) {
        this.actingUser = actingUser;
    }

    /**
     * An explicit Yes/No setting wins; otherwise the user is experienced if any
     * of the user's groups displays advanced features by default.
     */
    public boolean isExpereincedUser() {
        // A null setting falls through to the group check, the same as fromParent.
        if (DisplayExpereincedFeatures.Yes.equals(displayExpereincedFeatures)) {
            return true;
        } else if (DisplayExpereincedFeatures.No.equals(displayExpereincedFeatures)) {
            return false;
        } else {

            // fromParent;
            if (getBelong2Groups() != null) {
                for (UserGroup ug : getBelong2Groups()) {
                    if (ug.isDisplayAdvancedFeatureByDefault()) {
                        return true;
                    }
                }
            }
            // parent do not want to show advanced features by default.
            return false;
        }
    }

    @Deprecated
    public boolean isPaying() {
        return paying;
    }

    @Deprecated
    public boolean setPaying(boolean b) {
        return paying = b;
    }

    public List<UserGroup> getBelong2Groups_Raw() {
        return belong2Groups;
    }

    public List<UserGroup> getBelong2Groups() {
        return belong2Groups;
    }

    public UserGroup getBelong2Group() {
        List<UserGroup> l = getBelong2Groups();
        if (l == null || l.size() == 0) {
            return null;
        } else {
            return l.get(0);
        }
    }

    public void setBelong2Groups(List<UserGroup> belong2Groups) {
        this.belong2Groups = belong2Groups;
    }

    public DisplayExpereincedFeatures getDisplayExpereincedFeatures() {
        return displayExpereincedFeatures;
    }

    public void setDisplayExpereincedFeatures(DisplayExpereincedFeatures displayExpereincedFeatures) {
        this.displayExpereincedFeatures = displayExpereincedFeatures;
    }

    public int getNumberOfInvitesAvailable() {
        return numberOfInvitesAvailable;
    }

    public void setNumberOfInvitesAvailable(int numberOfInvitesAvailable) {
        this.numberOfInvitesAvailable = numberOfInvitesAvailable;
    }

    /**
     * Always reports Ultimate, regardless of the paying flag or the groups.
     */
    public CustomerPriviledgeType getCustomerPriviledgeType() {
        return CustomerPriviledgeType.Ultimate;
    }

    public UserRole getUserRole() {
        // The god flag overrides the stored role, so setUserRole has no visible effect while god
        // is true.
        if (isGod()) {
            return UserRole.God;
        } else {
            return userRole;
        }
    }

    public void setUserRole(UserRole userRole) {
        this.userRole = userRole;
    }

    public boolean isHasTechnicalSupport() {
        // Follows the deprecated paying flag directly.
        return isPaying();
    }

    public boolean isBlindRecordAll() {
    	
        // Compares with YES.equals, so a null option counts as not recording everything.
        return RecordingPreferenceBO.RecordingOption.YES.equals(getRecordingOptionObj());
    }

    /**
     * Determines whether the given speaker should be recorded, based on my
     * recording option, then the option of the contact group the speaker
     * belongs to, then the speaker's own option.
     */
    public boolean isShouldRecord(PersonBO speakerBO) {
        // Worked case: if the subscriber's option is RELAY_TO_SUB_ENTITY and the speaker is a
        // contact in a group set to RELAY_TO_SUB_ENTITY, the speaker's own option decides, so a
        // speaker set to NO is not recorded. Unmatched combinations fall through to true, so the
        // default is to record.
        switch (getRecordingOptionObj()) {
        case NO:
            return false;
        case YES:
            return true;
        case RELAY_TO_SUB_ENTITY:
            // The subscriber as speaker is always recorded under the relay option.
            if (equals(speakerBO)) {
                return true;
            }

            if (speakerBO == null || !(speakerBO instanceof ContactBO)) {
                // speaker could be null/unknown before detecting it is one of
                // his/her contact
                return true;
            }

            ContactBO contactBO = (ContactBO) speakerBO;
            // Only the first group in iteration order that contains the contact decides. If
            // several groups hold the same contact, the result depends on set iteration order.
            for (Iterator iterator = getContactGroups().iterator(); iterator.hasNext();) {
                ContactGroupBO groupBO = (ContactGroupBO) iterator.next();
                if (groupBO.contains(contactBO)) {
                    switch (groupBO.getRecordingOptionObj()) {
                    case NO:
                        return false;
                    case YES:
                        return true;
                    case RELAY_TO_SUB_ENTITY:
                        // let speaker decide
                        switch (speakerBO.getRecordingOptionObj()) {
                        case YES:
                            return true;
                        case NO:
                            return false;
                        case MY_SIDE_ONLY:
                            return equals(speakerBO);
                        case RELAY_TO_SUB_ENTITY:
                            return true;
                        }
                        // Reached when the speaker's option is none of the four listed; it then
                        // falls to the return true after the inner switch.
                        break;
                    case MY_SIDE_ONLY:
                        return equals(speakerBO);
                    }
                    return true;
                }
            }

            // A contact that belongs to no group is recorded.
            return true;
        case MY_SIDE_ONLY:
            return equals(speakerBO);
        }
        return true;
    }

    public UserGroup.TargetedFunction getTargetFunction() {
        // The first group with a non-null targeted function wins; with no groups, or none set, the
        // default is ConferenceCalls.
        if (getBelong2Groups() != null) {
            for (UserGroup ug : getBelong2Groups()) {
                if (ug.getTargetedFunction() != null) {
                    return ug.getTargetedFunction();
                }
            }
        }

        return UserGroup.TargetedFunction.ConferenceCalls;
    }

    public boolean isFocusOnConfCall() {
        return UserGroup.TargetedFunction.ConferenceCalls.equals(getTargetFunction());
    }

    public boolean isInterestedInNexiCall() {
        return UserGroup.TargetedFunction.Call_Through_Receive_Calls.equals(getTargetFunction());
    }

    public boolean isReadOnly() {
        return readOnly;
    }

    public void setReadOnly(boolean readOnly) {
        this.readOnly = readOnly;
        // Only the switch to read-only is logged; clearing the flag is silent.
        if (readOnly){
            PCNGUtil.warn("Marked "+this + " as read-only.");
        }
    }

    public String getDefaultDecodeConfigName() {
        return defaultDecodeConfigName;
    }

    public void setDefaultDecodeConfigName(String defaultDecodeConfigName) {
        this.defaultDecodeConfigName = defaultDecodeConfigName;
    }

    public boolean isVerified() {
        return true;
    }

    public String getEmailGroupName() {
        return getPreferredName4Display() + "'s email addresses";
    }

    public String getRelativePath(String relativePath) {
        // Prefixes the tracking id with a slash, so getRelativePath("a.txt") for id 7 gives
        // "7/a.txt".
        return getTrackingId() + "/" + relativePath;
    }

    public String getConfigPropertyNoParent(String name){
        // Passes false so only this subscriber's own properties are read, with no fallback to the
        // parent account.
        return _getConfigProperty(name, false);
    }

    private boolean isPrivateKeyAvailable(){
        // Checks only the stored private key bytes; with master encryption on, these are the
        // encrypted hex form, not a usable key.
        return encPrivateKey != null && encPrivateKey.length > 0;
    }

    /**
     * Returns the input unchanged when master encryption is off or no private key exists yet, so
     * stored values may be a mix of plain and encrypted strings. Otherwise it encrypts with the
     * public key and returns "enc_" followed by the hex of the ciphertext.
     */
    public String encryptMyData(String s) throws Exception {
        if (!CryptoUtils2.isEnableMasterEncryption()){
            return s;
        }

        if(!isPrivateKeyAvailable()){
            // no key pair yet - leave the data unencrypted.
            return s;
        }

        StreamEncryption se = new StreamEncryption();
        se.initEncrypt(KeyFactory.getInstance("RSA").generatePublic(new X509EncodedKeySpec(publicKey)));
        byte[] encrypted = se.encrpyt(s.getBytes());

        return "enc_" + PCNGUtil.bytesToHex(encrypted);
    }

    /**
     * Plain values pass through unchanged. Values judged encrypted need the private key and have
     * the "enc_" prefix stripped before hex decoding; without a key they raise a RuntimeException
     * rather than return ciphertext.
     */
    private String decryptMyData(String s) throws Exception {
        if (!CryptoUtils2.isEnableMasterEncryption()){
            return s;
        }

        if (!CryptoUtils2.isLikelyEncrypted(s)){
            return s;
        }

        if (!isPrivateKeyAvailable()) {
            throw new RuntimeException("Met encrypted subscriber data, but no subscriber private key.");
        }

        s= s.substring("enc_".length());
        byte[] encrypted  = PCNGUtil.hexToBytes(s);

        return decryptMyData(encrypted);
    }

    /**
     * The second master-encryption check always passes after the first, so the stored private key
     * is always master-decrypted and hex-decoded into PKCS#8 bytes before use. Each call rebuilds
     * the key and logs a warning.
     */
    private String decryptMyData(byte[] encrypted) throws Exception {
        if (!CryptoUtils2.isEnableMasterEncryption()) {
            return new String(encrypted);
        }
        
        StreamEncryption se = new StreamEncryption();

        byte[] privKeyData = encPrivateKey;
        if (CryptoUtils2.isEnableMasterEncryption()) {
            logger.warn("Decrypt private key for " + this + "...");
            String clearPrivKey = CryptoWorkerRegistra.masterEncryption().decrypt(new String(privKeyData));
            privKeyData = PCNGUtil.hexToBytes(clearPrivKey);
        }
        
        PKCS8EncodedKeySpec ks = new PKCS8EncodedKeySpec(privKeyData);
        se.initDecrypt(KeyFactory.getInstance("RSA").generatePrivate(ks));
        byte[] clear = se.decrpyt(encrypted);

        return new String(clear);
    }

    /**
     * Looks the property up in this subscriber's config properties, decrypting
     * it if needed; falls back to the parent account when checkParent is set.
     */
    protected String _getConfigProperty(String name, boolean checkParent) {
        // The subscriber's own value wins even when decryption fails, because the exception is
        // rethrown rather than falling back to the parent.
        String val1 = null;
        Properties props1 = getConfigProperties();
        if (props1 != null) {
            val1 = props1.getProperty(name);
            if (val1 != null) {
                try {
                    val1 = decryptMyData(val1);
                    return val1;
                } catch (Exception e) {
                    logger.warn("Failed to decrypt an encrypted subscriber property. subscriber=" + this + ", property=|" + name + "|");
                    throw new RuntimeException(e);
                }
            }
        }

        // Delegates to the parent's getConfigProperty, so the parent's value is decrypted with the
        // parent's own keys, and the parent may in turn consult its own parent.
        if (checkParent && subAccountsOf != null) {
            return subAccountsOf.getConfigProperty(name);
        }

        return null;
    }

    protected void doExtraLoadCustomProperties(Properties customConfigProperties)  {
        try {
            // The relative path starts with a slash, so for tracking id 7 the file looked up is
            // "7//configs/pcng.config" under the audio file root. Properties.load overwrites keys
            // already present, so values in this file replace earlier ones with the same name.
            File f = PCNGConfig.getInstance().getFullAudioFilePath(getRelativePath("/configs/pcng.config"));
            if(f.exists()){
                FileReader fr = new FileReader(f);
                try {
                    customConfigProperties.load(fr);
                } finally {
                    fr.close();
                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    public boolean isQuavibexEmployee() {
        return AccountUtil.isQuavibexOwnEmail(getEmail());
    }

    public boolean isPublishAllRecordings() {
        return publishAllRecordings;
    }

    public void setPublishAllRecordings(boolean publishAllRecordings) {
        this.publishAllRecordings = publishAllRecordings;
    }

    public boolean isSupressOffensiveWords() {
        return supressOffensiveWords;
    }

    public void setSupressOffensiveWords(boolean supressOffensiveWords) {
        this.supressOffensiveWords = supressOffensiveWords;
    }

    public String getCompanyName() {
        return companyName;
    }

    public void setCompanyName(String companyName) {
        this.companyName = companyName;
    }

    public String getJobTitle() {
        return jobTitle;
    }

    public void setJobTitle(String jobTitle) {
        this.jobTitle = jobTitle;
    }

    public String getDefaultTelephone() {
        return defaultTelephone;
    }

    public void setDefaultTelephone(String defaultTelephone) {
        this.defaultTelephone = defaultTelephone;
    }

    public boolean isReceiveIntermediateStatusNotification() {
        return receiveIntermediateStatusNotification;
    }

    public void setReceiveIntermediateStatusNotification(boolean receiveIntermediateStatusNotification) {
        this.receiveIntermediateStatusNotification = receiveIntermediateStatusNotification;
    }

    public boolean isReceiveTranscriptByEmail() {
        return receiveTranscriptByEmail;
    }

    public void setReceiveTranscriptByEmail(boolean receiveTranscriptByEmail) {
        this.receiveTranscriptByEmail = receiveTranscriptByEmail;
    }

    public String getVoicemailTranscriberAddress() {
        // Derived from the email on each call; getCustomEmailAddr returns the same value.
        return EmailAddrUtils.toTranscriberAddr(getEmail());
    }

    public boolean isExplicitFullPurge() {
        return explicitFullPurge;
    }

    public void setExplicitFullPurge(boolean explicitFullPurge) {
        this.explicitFullPurge = explicitFullPurge;
    }

    public long getSharedPaymentFromSubscriberId() {
        return sharedPaymentFromSubscriberId;
    }

    public void setSharedPaymentFromSubscriberId(long sharedPaymentFromSubscriberId) {
        this.sharedPaymentFromSubscriberId = sharedPaymentFromSubscriberId;
    }

    public Date getDeactivatedAt() {
        return deactivatedAt;
    }

    public void setDeactivatedAt(Date deactivatedAt) {
        this.deactivatedAt = deactivatedAt;
    }

    public Date getCreatedAt() {
        // The creation time is the member-since date, which defaults to when the object was
        // constructed.
        return getMemberSince();
    }

    public SubscriberBO getSubAccountsOf() {
        return subAccountsOf;
    }

    public void setSubAccountsOf(SubscriberBO subAccountsOf) {
        this.subAccountsOf = subAccountsOf;
    }

    /**
     * Get a custom mailer address derived from the subscriber's email.
     */
    public String getCustomEmailAddr() {
        return EmailAddrUtils.toTranscriberAddr(getEmail());
    }

    public byte[] getEncPrivateKey() {
        return encPrivateKey;
    }

    public void setEncPrivateKey(byte[] encPrivateKey) {
        this.encPrivateKey = encPrivateKey;
    }

    public void setPublicKey(byte[] publicKey) {
        this.publicKey = publicKey;
    }

    public String getAlternateId() {
        return alternateId;
    }

    public void setAlternateId(String alternateId) {
        this.alternateId = alternateId;
    }

    public String getAdditionalEmails() {
        return additionalEmails;
    }

    public void setAdditionalEmails(String additionalEmails) {
        this.additionalEmails = additionalEmails;
    }

    public SubscriberBO getSubscriber() {
        // A subscriber acts as its own subscriber for callers that accept any
        // EmailAddressProvider.
        return this;
    }

	@Override
	public String getSubAccountEmailAddr() {
		// Subscribers report no sub-account address.
		return null;
	}

	   public long getReferralPartnerId() {
	        return referralPartnerId;
	    }

	    public void setReferralPartnerId(long referralPartnerId) {
	        this.referralPartnerId = referralPartnerId;
	    }

}
