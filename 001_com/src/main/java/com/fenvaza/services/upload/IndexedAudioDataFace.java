/*
 * Read-only contract for metadata indexed with an audio file, extended by the upload interface and
 * implemented by IndexedAudioData.
 */
package com.fenvaza.services.upload;

import java.io.Serializable;

public interface IndexedAudioDataFace extends Serializable {

    public String getExternalKey();

    public String getMediaFileKeywords();

    public String getSourceKey();

    public String getDisplayTitle();

    public String getNotes();

    public Long getActualStartTimeInMS();

    public KeyValue[] getCustomIndexedProperties();
}
