/*
 * Builds and parses the names of recorded audio files, which carry the subscriber id, recording id
 * and start time after dot-separated labels.
 */
package com.fenvaza.services.upload;

import com.fenvaza.businessobjects.RecordingBO;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * This holds the handling of our canonical naming for recorded audio files in the final repository,
 * with the recording metadata encoded in their names.
 *
 */
public class FinalFileNamingConvention {

    /**
     * Greedy, so with several .rid_N. parts the last one wins; the digits must be followed by a
     * dot.
     */
    private static final Pattern recordingIdPattern = Pattern.compile("^.*\\.rid_(\\d+)\\..*$");

    public static String toFinalFIleName(RecordingBO newRecording) {
        StringBuffer suggestedName = new StringBuffer();
        // Two actions get short prefixes and any other uses the action's toString(); e.g. action
        // TranscribeRequest, subscriber 7, recording 42, start time 5000 gives
        // tr.uid_7.rid_42.now_5000.mp3.
        switch (newRecording.getSubscriberAction()) {
            case TranscribeFileRequest :
                suggestedName.append("tfr");
                break;
            case TranscribeRequest :
                suggestedName.append("tr");
                break;
            default :
                suggestedName.append(newRecording.getSubscriberAction().toString());
        }

        suggestedName.append(".uid_").append(newRecording.getSubscriberBO().getTrackingId());
        suggestedName.append(".rid_").append(newRecording.getTrackingId());
        suggestedName.append(".now_").append(newRecording.getStartTime().getTime());
        suggestedName.append(".mp3");

        return suggestedName.toString();
    }

    /**
     * Returns -1 when the name has no rid part; zero-padded ids such as rid_00000000042 parse to
     * 42.
     */
    public static long extractRecordingId(String fileName) {
        Matcher m = recordingIdPattern.matcher(fileName);
        if (m.matches())
            return Long.parseLong(m.group(1));
        else
            return -1;
    }

}// end of FinalFileNamingConvention
