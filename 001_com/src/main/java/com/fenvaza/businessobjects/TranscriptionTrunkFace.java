/*
 * Lists what callers need from a trunk of transcribed audio: its tracking id, its word units and
 * the ways to add or correct them, its owning recording and speaker, and unit sorting, on top of
 * the audio length that AudioLengthProvider supplies.
 */
package com.fenvaza.businessobjects;

import com.fenvaza.businessobjects.decodingresults.TranscriptionUnit;
import com.fenvaza.businessobjects.decodingresults.TranscriptionUnitBase;
import com.fenvaza.media.AudioLengthProvider;

import java.util.List;

public interface TranscriptionTrunkFace extends AudioLengthProvider{
    public long getTrackingId();
    public List<TranscriptionUnitBase> getTranscriptionUnits();
    public void addTranscriptionUnit(TranscriptionUnit aUnit);
    public void apply(TranscriptionUnitBase correction);
    
    public RecordingBO getRecordingBO();
    public com.fenvaza.businessobjects.PersonBO getSpeaker();
    
    public boolean isSortable();
    public boolean sortUnitsByTime();
 
}
