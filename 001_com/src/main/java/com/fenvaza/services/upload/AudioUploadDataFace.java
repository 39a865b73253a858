package com.fenvaza.services.upload;

import java.io.Serializable;

import javax.activation.DataHandler;

/**
 * Read-only view of one upload request. It joins the audio source and indexing metadata with the
 * options that steer processing: speaker, decoding profile, delivery and notification targets,
 * priority, extra audio trunks, word lists, a human transcript with its aligned range, and
 * contextual documents.
 */
public interface AudioUploadDataFace extends Serializable, IndexedAudioDataFace, AudioSourceData {

    public long getSpeakerId();

    public String getSpeakerName();

    @Deprecated
    public String getTargetDecodingConfigName();

    public String getDecodingProfile();

    public String getHttpNotifyBackURL();

    public String getDeliveryTarget();

    /**
     * Returns a Boolean wrapper, so callers must allow for null, unlike the primitive boolean
     * getters here.
     */
    public Boolean isStoreAudio();

    public int getProcessingPriority();

    public AudioTrunk[] getOtherAudioTrunks();

    public boolean isIndependentTrunks();

    public String getWordsSpottingList();

    public String getHumanTranscript();

    /**
     * The offset to start, in milliseconds, in this audio file to align with the given
     * 'getHumanTranscript' transcription.
     */
    public long getHumanTranscriptRangeStartInMS();

    /**
     * The length, in milliseconds, in this audio file of the representative range.
     */
    public long getHumanTranscriptRangeLenInMS();

    public String getContextualDocURLs();

    /**
     * Up to five contextual documents are each exposed through their own numbered getter.
     */
    public DataHandler getContextualDocumentFileData();

    public DataHandler getContextualDocumentFileData2();

    public DataHandler getContextualDocumentFileData3();

    public DataHandler getContextualDocumentFileData4();

    public DataHandler getContextualDocumentFileData5();

    public boolean isFirstChannelAudioOnly();

    public String getMediaTypeSuffix();

    public Boolean isEmailTranscript();

    public String getTranscriptFormat();

    public String getStatusNotifications();
}
