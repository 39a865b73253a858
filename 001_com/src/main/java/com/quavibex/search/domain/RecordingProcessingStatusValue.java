/*
 * Lists the states a recording can pass through while being processed. Each constant carries a
 * flag saying whether it ends processing, and only INVALID_AUDIO_SOURCE, FINISHED, FAILED and
 * INSUFFICIENT_FUND set it.
 */
package com.quavibex.search.domain;

public enum RecordingProcessingStatusValue {
	INVALID_AUDIO_SOURCE(true), 
	RECORD_NOT_EXIST, 
	
	WRITING_RECORD, 
		RECEIVING_ORIG_MEDIA,
			READY_4_AUDIO_EXTRACTION,
			EXTRACTING_AUDIO,
			
	NOT_FOUND_IN_QUEUE, 
		READY_FOR_DECODING,
		QUEUED_FOR_DECODING,
	SPEAKER_SEGMENTATION,  
	DECODING_IN_PROGRESS,
	IN_FINAL_PROCESSING,
	FINISHED(true),
	WORD_SPOTTING_LIST_MATCHED,
	UNKNOWN,
	FAILED(true),
	TIME_STAMPING_DONE,
	INSUFFICIENT_FUND(true),
	
	SEND_ON_FINISH,
	RETRIEVE_ON_FINISH,
	
	START_PROCESSING; 
	

	private final boolean finalStatus;
	
  
    /**
     * Constants declared without an argument are not final states.
     */
    private RecordingProcessingStatusValue() {
    	this(false);
    }
    
    private RecordingProcessingStatusValue(boolean finalStatus) {
    	this.finalStatus = finalStatus;
    }
	public boolean isFinalStatus() {
		return finalStatus;
	}
    
}
