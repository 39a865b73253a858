/*
 * Describes where a piece of audio comes from: a media URL, an uploaded form file, a path on the
 * server or raw DataHandler data, plus a file name. The nested Util copies all six properties
 * between any two implementations through these accessors.
 */
package com.fenvaza.services.upload;

import javax.activation.DataHandler;

import org.apache.struts.upload.FormFile;

public interface AudioSourceData {

    public String getMediaURL();

    public String getMediaFile2TranscribeURL();

    public DataHandler getMediaFileData();

    public FormFile getMediaFile2Transcribe();

    public String getMediaFile2TranscribeFromServer();

    public String getFilename();

    public void setMediaURL(String mediaFile2TranscribeURL);

    public void setMediaFile2TranscribeURL(String mediaFile2TranscribeURL);

    public void setMediaFileData(DataHandler mediaFileData);

    public void setMediaFile2Transcribe(FormFile mediaFile2Transcribe);

    public void setMediaFile2TranscribeFromServer(String mediaFile2TranscribeFromServer);

    public void setFilename(String filename);

    public class Util {

        /**
         * Filename is set last, so the source's own name overrides any name that a setter derives
         * from the data handler, as AudioTrunk does.
         */
        public static void copy(AudioSourceData from, AudioSourceData to) {
            to.setMediaFile2Transcribe(from.getMediaFile2Transcribe());
            to.setMediaFile2TranscribeFromServer(from.getMediaFile2TranscribeFromServer());
            to.setMediaFile2TranscribeURL(from.getMediaFile2TranscribeURL());
            to.setMediaFileData(from.getMediaFileData());
            to.setMediaURL(from.getMediaURL());
            to.setFilename(from.getFilename());
        }
    }
}
