/*
 * Access record for a recording shared by link: it has no sharing key, is shown to the accessor
 * and is not editable, and isGuestAuthorized returns false for every guest.
 */
package com.fenvaza.sharing.sharingTypes;

import com.fenvaza.businessobjects.SubscriberBO;

public class RecordingSharingInfoBO_ByLink extends RecordingSharingInfoBO {
	
	public RecordingSharingInfoBO_ByLink(long recordingId){
		super(recordingId, null);
	}

	@Override
	public SharingType getSharingType() {
		return SharingType.ByLink;
	}

	@Override
	public String getLocalizedExplanation() throws Exception {
		return "Shared by link";
	}

	@Override
	public boolean isWorthShown2Accessor() {
		return true;
	}

	@Override
	public boolean isEditableShare() {		
		return false;
	}

	@Override
	public boolean isGuestAuthorized(SubscriberBO guest) throws Exception {		
		return false;
	}

}
