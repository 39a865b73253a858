/*
 * Extends the upload request with dictation format, forced-alignment and reference-text inputs,
 * and a settable result recording id.
 */
package com.fenvaza.services.upload;

import org.apache.struts.upload.FormFile;

public interface UploadData extends AudioUploadDataFace {

    public String getDictationFormatStr();

    public FormFile getForceAlignTextFile();

    public String getForceAlignContent();

    public FormFile getTrueReferenceTextFile();

    public String getTrueReferenceTextURL();

    public String getTargetDecodingConfigName();

    public long getResultRecordingId();

    public void setResultRecordingId(long resultTrackingId);
    
}
