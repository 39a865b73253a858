/*
 * Plain mutable bean holding the metadata indexed with an audio file: external and source keys,
 * keywords, display title, notes, the actual start time and custom key/value properties. Every
 * field starts null, and each getter returns the stored value as is. The custom properties array
 * is kept by reference, not copied, so it is shared with whoever set or reads it.
 */
package com.fenvaza.services.upload;

public class IndexedAudioData implements IndexedAudioDataFace {

    private static final long serialVersionUID = -4392572624084660623L;
    private String externalKey;
    private String sourceKey;
    private String mediaFileKeywords;
    private String displayTitle;
    private String notes;
    /**
     * A Long rather than a long, so an unset start time stays null instead of reading as zero.
     */
    private Long actualStartTimeInMS;
    private KeyValue[] customIndexedProperties;

    public IndexedAudioData() {
    }

    @Override
    public String getExternalKey() {
        return externalKey;
    }

    public void setExternalKey(String externalKey) {
        this.externalKey = externalKey;
    }

    @Override
    public String getMediaFileKeywords() {
        return mediaFileKeywords;
    }

    public void setMediaFileKeywords(String mediaFileKeywords) {
        this.mediaFileKeywords = mediaFileKeywords;
    }

    @Override
    public String getDisplayTitle() {
        return displayTitle;
    }

    public void setDisplayTitle(String displayTitle) {
        this.displayTitle = displayTitle;
    }

    @Override
    public String getNotes() {
        return notes;
    }

    public void setNotes(String notes) {
        this.notes = notes;
    }

    @Override
    public Long getActualStartTimeInMS() {
        return actualStartTimeInMS;
    }

    public void setActualStartTimeInMS(Long actualStartTimeInMS) {
        this.actualStartTimeInMS = actualStartTimeInMS;
    }

    @Override
    public KeyValue[] getCustomIndexedProperties() {
        return customIndexedProperties;
    }

    public void setCustomIndexedProperties(KeyValue[] customIndexedProperties) {
        this.customIndexedProperties = customIndexedProperties;
    }

    /**
     * Alias of getMediaFileKeywords.
     */
    public String getKeywords() {
        return getMediaFileKeywords();
    }

    /**
     * Writes the same mediaFileKeywords field, so either setter replaces what the other stored.
     */
    public void setKeywords(String keywords) {
        setMediaFileKeywords(keywords);
    }

    @Override
    public String getSourceKey() {
        return sourceKey;
    }

    public void setSourceKey(String mediaSourceKey) {
        this.sourceKey = mediaSourceKey;
    }

}
