/*
 * Access record for a privately shared recording: no sharing key, editable and shown to the
 * accessor, while isGuestAuthorized returns false for every guest.
 */
package com.fenvaza.sharing.sharingTypes;

import com.fenvaza.businessobjects.SubscriberBO;

public class RecordingSharingInfoBO_Private extends RecordingSharingInfoBO { 
	
	public RecordingSharingInfoBO_Private(long recordingId){
		super(recordingId, null);
	}

	@Override
	public SharingType getSharingType() {
		return SharingType.Private;
	}

	@Override
	public String getLocalizedExplanation() throws Exception {
		return "Private Share";
	}

	@Override
	public boolean isWorthShown2Accessor() {		
		return true;
	}

	@Override
	public boolean isEditableShare() {		
		return true;
	}

	@Override
	public boolean isGuestAuthorized(SubscriberBO guest) throws Exception {		
		return false;
	}

}
