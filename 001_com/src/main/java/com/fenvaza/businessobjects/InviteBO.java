/*
 * Holds an invitation's details and turns its identity into an opaque hex token: toString encrypts
 * the text trackingId.billingGroupId with AES, using a key read as hex from configuration, and
 * fromString reverses it. Both directions build a fresh cipher from the same configured secret, so
 * a token decodes only while that secret stays the same. New invitations start with billing group
 * -1, an empty name, email and phone, and an expiry three hours after construction.
 */
package com.fenvaza.businessobjects;

import com.fenvaza.util.PCNGConfig;
import com.fenvaza.util.PCNGUtil;

import java.util.Date;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

/**
 *	This class is used to hold information needed for inviting
 */
public class InviteBO extends AbstractBO {
	private static final long serialVersionUID = 9168150023447227513L;
	public InviteBO() {
		super();
	}
	
	/**
	 * -1 means no group; fromString replaces any negative group with the configured default trial
	 * group.
	 */
	private long billingGroupId = -1;
	private String name = "";
	private String email = "";
	private String phone = "";
	
	private Date invitedAt = new Date();
	/**
	 * 60*60*3*1000 milliseconds is three hours after the moment the object is created.
	 */
	private Date expiryDate = new Date( System.currentTimeMillis() + (60*60*3*1000L) );
	private long invitedBy;
	
		
	public long getBillingGroupId() {
		return billingGroupId;
	}
	
	public void setBillingGroupId(long billingGroupId) {
		this.billingGroupId = billingGroupId;
	}
	
	/**
	 * Checked cipher or configuration errors are rethrown unchecked, so printing or concatenating
	 * an InviteBO can throw.
	 */
	public String toString(){
		try{
			String s = getTrackingId()+"."+billingGroupId;				
			return encode(s);
		}catch(Exception e){
			throw new RuntimeException(e);
		}
	}
	/**
	 * For example, decrypted text 42.-1 splits at the first dot into tracking id 42 and group -1,
	 * which then becomes the default trial group; text without a dot makes substring throw.
	 */
	public static InviteBO fromString(String s) throws Exception{
		s = decode(s);
		int index = s.indexOf(".");
		InviteBO ibo = new InviteBO();
		ibo.setTrackingId(Long.parseLong(s.substring(0, index)));
		ibo.setBillingGroupId(Long.parseLong(s.substring(index+1)));
		if(ibo.getBillingGroupId() < 0){
			//then it is default
			ibo.setBillingGroupId(PCNGConfig.getInstance().getConfigAsLong("pcng.default.trial.group"));
		}
		return ibo;
	}
	
	private static javax.crypto.Cipher getCipher(int encryptMode) throws Exception{
		String secret = PCNGConfig.getInstance().getConfig("invite.shared.secret");
		SecretKeySpec skeySpec = new SecretKeySpec(PCNGUtil.hexToBytes(secret), "AES");
        Cipher cipher = Cipher.getInstance("AES");
        cipher.init(encryptMode, skeySpec);
        return cipher;
	}
	/**
	 * Text is turned into bytes with the platform default charset here and back into text with it
	 * in decode, so both ends must use the same one.
	 */
	private static String encode(final String text) throws Exception {
	    byte[] ciphertext = getCipher(Cipher.ENCRYPT_MODE).doFinal(
	 		text.getBytes());
	    return PCNGUtil.bytesToHex(ciphertext);
	}
	
	private static String decode(final String code) throws Exception {
		
		byte[] ciphertext = PCNGUtil.hexToBytes(code);
		byte[] rawtext = getCipher(Cipher.DECRYPT_MODE).doFinal(ciphertext);
		return new String(rawtext);
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = PersonName.Util.stripName(name);
	}

	public String getEmail() {
		return email;
	}

	public void setEmail(String email) {
		this.email = email;
	}

	public String getPhone() {
		return phone;
	}

	public void setPhone(String phone) {
		this.phone = phone;
	}

	public Date getInvitedAt() {
		return invitedAt;
	}

	public void setInvitedAt(Date invitedAt) {
		this.invitedAt = invitedAt;
	}

	public long getInvitedBy() {
		return invitedBy;
	}

	public void setInvitedBy(long invitedBy) {
		this.invitedBy = invitedBy;
	}
	/**
	 * Get the expiry date
	 */
	public Date getExpiryDate() {
		return expiryDate;
	}
	/**
	 * Set the expiry date
	 * @param expiryDate
	 */
	public void setExpiryDate(Date expiryDate) {
		this.expiryDate = expiryDate;
	}
	
}
