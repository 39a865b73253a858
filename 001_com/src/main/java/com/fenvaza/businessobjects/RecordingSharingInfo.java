/*
 * Describes one way a recording is shared: its tracking id, sharing type, sharing key, target
 * recording and whether the share allows editing, plus a helper that renders a sharing id as a
 * decimal string.
 */
package com.fenvaza.businessobjects;

import com.fenvaza.businessobjects.recordingAccess.RecordingAccessInfo;

public interface RecordingSharingInfo extends RecordingAccessInfo {

	public static class Util {
		public static String toString(long sharingId) {
			return Long.toString(sharingId);
		}
	}

	public enum SharingType {
		EveryOne, GroupAdminDefinedGroup,
		UserDefinedGroup, Private, ByEmailAddress, MeetingParticipant,
		ByLink,
		quavibexInternal, Owner
	}

	public long getTrackingId();

	public SharingType getSharingType();

	public String getSharingKey();

	public long getRecordingId();

	public boolean isEditableShare();
}
