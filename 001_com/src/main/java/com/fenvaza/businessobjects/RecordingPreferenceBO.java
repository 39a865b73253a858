/*
 * Stores a recording preference as one of four options, read and written as a byte and converted
 * back to the enum on every set.
 */
package com.fenvaza.businessobjects;

public class RecordingPreferenceBO extends AbstractBO {
	private static final long serialVersionUID = 4418319345005817770L;

	public enum RecordingOption {
		YES((byte) 0), RELAY_TO_SUB_ENTITY((byte) 1), MY_SIDE_ONLY((byte) 2), NO((byte) 3);

		private byte byteValue;

		private RecordingOption(byte byteValue) {
			this.byteValue = byteValue;
		}

		public byte getByteValue() {
			return byteValue;
		}

		public static RecordingOption fromByteValue(byte byteValue) {
			switch (byteValue) {
			case (0):
				return YES;
			case (1):
				return RELAY_TO_SUB_ENTITY;
			case (2):
				return MY_SIDE_ONLY;
			case (3):
				return NO;
			}
			// Bytes outside 0 to 3 fail here, so setRecordingOption rejects them instead of
			// storing a bad value.
			throw new RuntimeException("Unhandled recording option value " + byteValue);
		}
	}

	/**
	 * Defaults to YES, which is byte 0.
	 */
	private RecordingOption recordingOption = RecordingOption.YES;

	public byte getRecordingOption() {
		return recordingOption.getByteValue();
	}

	public void setRecordingOption(byte recordingOption) {
		this.recordingOption = RecordingOption.fromByteValue(recordingOption);
	}

	public RecordingOption getRecordingOptionObj() {
		return recordingOption;
	}

}
