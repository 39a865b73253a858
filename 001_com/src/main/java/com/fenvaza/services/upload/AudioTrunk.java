/*
 * A persistable, serializable audio source that keeps one URL, a server path, in-memory data, a
 * file name and a millisecond offset. The media URL and the transcription URL are two names for
 * the same field. The form-file property is not stored: its getter returns null and its setter
 * discards the value, so copying from another source drops any uploaded form file.
 */
package com.fenvaza.services.upload;

import com.fenvaza.businessobjects.AbstractBO;

import java.io.Serializable;

import javax.activation.DataHandler;
import javax.persistence.Entity;
import javax.persistence.Transient;

import org.apache.struts.upload.FormFile;

@Entity
public class AudioTrunk extends AbstractBO implements Serializable, AudioSourceData {

    private static final long serialVersionUID = -829338894973992812L;
    private String mediaFile2TranscribeURL;
    private String mediaFile2TranscribeFromServer;
    /**
     * Marked transient, so Java serialization leaves the data handler out.
     */
    private transient DataHandler mediaFileData;
    private String filename;
    private long offsetInMS;

    public AudioTrunk() {
    }

    /**
     * Fills this object from any AudioSourceData and returns it for chaining; offsetInMS is left
     * as it was.
     */
    public AudioTrunk copy(AudioSourceData asd) {
        Util.copy(asd, this);
        return this;
    }

    public String getMediaFile2TranscribeURL() {
        return mediaFile2TranscribeURL;
    }

    public void setMediaFile2TranscribeURL(String mediaFile2TranscribeURL) {
        this.mediaFile2TranscribeURL = mediaFile2TranscribeURL;
    }

    public long getOffsetInMS() {
        return offsetInMS;
    }

    public void setOffsetInMS(long offsetInMS) {
        this.offsetInMS = offsetInMS;
    }

    @Override
    @Transient
    public String getMediaFile2TranscribeFromServer() {
        return mediaFile2TranscribeFromServer;
    }

    @Override
    public void setMediaFile2TranscribeFromServer(String mediaFile2TranscribeFromServer) {
        this.mediaFile2TranscribeFromServer = mediaFile2TranscribeFromServer;
    }

    @Transient
    public DataHandler getMediaFileData() {
        return mediaFileData;
    }

    /**
     * A non-null handler also sets filename to the handler's name; passing null clears the data
     * but keeps the old filename.
     */
    public void setMediaFileData(DataHandler mediaFileData) {
        this.mediaFileData = mediaFileData;
        if (mediaFileData != null) {
            setFilename(mediaFileData.getName());
        }
    }

    @Transient
    public String getFilename() {
        return filename;
    }

    public void setFilename(String filename) {
        this.filename = filename;
    }

    @Override
    @Transient
    public String getMediaURL() {
        return mediaFile2TranscribeURL;
    }

    @Override
    @Transient
    public FormFile getMediaFile2Transcribe() {
        return null;
    }

    @Override
    public void setMediaURL(String mediaURL) {
        this.mediaFile2TranscribeURL = mediaURL;
    }

    @Override
    public void setMediaFile2Transcribe(FormFile mediaFile2Transcribe) {
    }
}
