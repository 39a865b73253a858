/*
 * Access record for a recording shared with everyone, reported as SharingType.EveryOne: no sharing
 * key, neither editable nor shown to the accessor, and isGuestAuthorized accepts any guest, null
 * included.
 */
package com.fenvaza.sharing.sharingTypes;

import com.fenvaza.businessobjects.SubscriberBO;

public class RecordingSharingInfoBO_Public extends RecordingSharingInfoBO {
		
	public RecordingSharingInfoBO_Public(long recordingId) {
		super(recordingId, null);
	}

	@Override
	public SharingType getSharingType() {
		return SharingType.EveryOne;
	}

	@Override
	public String getLocalizedExplanation() throws Exception {
		return "Publicly shared by owner";
	}

	@Override
	public boolean isWorthShown2Accessor() {		
		return false;
	}

	@Override
	public boolean isEditableShare() {		
		return false;
	}

	@Override
	public boolean isGuestAuthorized(SubscriberBO guest) throws Exception {		
		return true;
	}

}
