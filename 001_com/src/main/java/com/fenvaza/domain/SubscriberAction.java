package com.fenvaza.domain;

public enum SubscriberAction
{
	/**
	 * Only TranscribeRequest and TranscribeFileRequest set both flags true. Every other action
	 * sets both false.
	 */
	RecordMemo(false, false), CALL(false, false), SummarizePreviousCall(false, false), TimedOut(false, false), Meeting(false, false), VoiceMail(false, false), TranscribeRequest(true, true), TranscribeFileRequest(true, true);
	
	private boolean transcriptionTheOnlyPurpose;
	private boolean audioTiedToSpecificSpeakerOnly;
	
	private SubscriberAction(boolean transcriptionTheOnlyPurpose, boolean audioTiedToSpecificSpeakerOnly)
	{
		this.transcriptionTheOnlyPurpose = transcriptionTheOnlyPurpose;
		this.audioTiedToSpecificSpeakerOnly = audioTiedToSpecificSpeakerOnly;
	}

	public boolean isTranscriptionTheOnlyPurpose()
	{
		return transcriptionTheOnlyPurpose;
	}

	public boolean isAudioTiedToSpecificSpeakerOnly()
	{
		return audioTiedToSpecificSpeakerOnly;
	}
}
