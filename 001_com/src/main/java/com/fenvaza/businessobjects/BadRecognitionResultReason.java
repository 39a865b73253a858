/*
 * Reasons a recognition result can be marked bad: noisy audio overall, or the speaker's accent.
 */
package com.fenvaza.businessobjects;

public enum BadRecognitionResultReason
{
	OVERALL_AUDIO_WAS_NOISY, SPEAKER_ACCENT;
}
