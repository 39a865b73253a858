/*
 * Access record of the quavibexInternal sharing type: no sharing key, neither editable nor shown
 * to the accessor, and any guest, null included, is authorized.
 */
package com.fenvaza.sharing.sharingTypes;

import com.fenvaza.businessobjects.SubscriberBO;

public class RecordingSharingInfoBO_QuavibexInternal extends RecordingSharingInfoBO {
	
	public RecordingSharingInfoBO_QuavibexInternal(long recordingId){
		super(recordingId, null);
	}

	@Override
	public SharingType getSharingType() {
		return SharingType.quavibexInternal;
	}

	@Override
	public String getLocalizedExplanation() throws Exception {
		// The explanation is the enum constant's toString, not a fixed text as in the other types.
		return getSharingType().toString();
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
