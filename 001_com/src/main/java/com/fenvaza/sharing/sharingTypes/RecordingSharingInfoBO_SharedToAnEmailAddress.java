/*
 * Access record for a recording shared to one email address, and that address becomes the sharing
 * key. It can hold a guest subscriber, and only that subscriber is authorized as a guest; whether
 * the share is editable is set after construction.
 */
package com.fenvaza.sharing.sharingTypes;

import com.fenvaza.businessobjects.SubscriberBO;
import com.fenvaza.businessobjects.faces.EmailReceipient;

public class RecordingSharingInfoBO_SharedToAnEmailAddress extends RecordingSharingInfoBO { 
	
	private EmailReceipient emailAddress;
	/**
	 * False until setEditableShare is called.
	 */
	private boolean editableShare;
	private SubscriberBO guest;
	
	public RecordingSharingInfoBO_SharedToAnEmailAddress(long recordingId, EmailReceipient emailAddress, SubscriberBO guest){
		// emailAddress must be non-null, since its getEmail result is passed to the base as the
		// sharing key.
		super(recordingId, emailAddress.getEmail());
		this.emailAddress = emailAddress;
		this.guest = guest;
	}

	@Override
	public SharingType getSharingType() {
		return SharingType.ByEmailAddress;
	}

	@Override
	public String getLocalizedExplanation() throws Exception {
		return "Shared to your email address";
	}

	public EmailReceipient getEmailAddress() {
		return emailAddress;
	}

	public void setEmailAddress(EmailReceipient emailAddress) {
		this.emailAddress = emailAddress;
	}

	@Override
	public boolean isWorthShown2Accessor() {		
		return true;
	}

	@Override
	public boolean isEditableShare() {		
		return this.editableShare;
	}

	public void setEditableShare(boolean editableShare) {
		this.editableShare = editableShare;
	}

	@Override
	public boolean isGuestAuthorized(SubscriberBO guest) throws Exception {
		// Compares tracking ids, so a different object for the same subscriber passes: a stored
		// guest with id 7 and a caller with id 7 give true, and a null on either side gives false.
		return guest!=null && this.guest!=null && guest.getTrackingId()==this.guest.getTrackingId();
	}
	
	

}
