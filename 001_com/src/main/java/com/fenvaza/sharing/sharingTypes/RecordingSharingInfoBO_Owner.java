/*
 * Access record given to a recording's owner, as SharingFilterCreator_Owner creates it: no sharing
 * key, editable, not shown to the accessor, and isGuestAuthorized returns false for every guest.
 */
package com.fenvaza.sharing.sharingTypes;

import com.fenvaza.businessobjects.SubscriberBO;

public class RecordingSharingInfoBO_Owner extends RecordingSharingInfoBO {
	
	
	public RecordingSharingInfoBO_Owner(long recordingId) {
		super(recordingId, null);
	}

	@Override
	public SharingType getSharingType() {
		return SharingType.Owner;
	}

	@Override
	public String getLocalizedExplanation() throws Exception {
		return "Owner";
	}

	@Override
	public boolean isWorthShown2Accessor() {	
		return false;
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
