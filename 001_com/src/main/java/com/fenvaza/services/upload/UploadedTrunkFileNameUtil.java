/*
 * Builds and parses names of uploaded audio trunk files. The constructor builds a name once, as a
 * prefix of labelled, dot-separated fields. That prefix is reused for the .wav name and for kept
 * original files. FileNameComponents reads the numeric fields back, so a parsed name can be
 * rebuilt through the components constructor.
 */
package com.fenvaza.services.upload;

import com.fenvaza.businessobjects.RecordingBO;
import com.fenvaza.businessobjects.SubscriberBO;
import com.fenvaza.util.PCNGUtil;

import java.text.DecimalFormat;
import java.util.StringTokenizer;

/**
 * This holds the handling of our canonical naming for uploaded audio trunk files.
 *
 */
public class UploadedTrunkFileNameUtil {

    public static class FileNameComponents {

        private long subscriberId;
        private long recordingId;
        private long trunkId;
        private long uploadTime;

        /**
         * Splits on '_' and '.', and takes each numeric token as the value of the label just
         * before it (uid, rid or recordTrackingId, tid, now). E.g.
         * tfr.uid_00000012.rid_00000000345.tid_2.spkId_12.now_5000.wav gives subscriber 12,
         * recording 345, trunk 2 and upload time 5000. spkId and unknown labels are ignored, and
         * missing ones stay 0.
         */
        public FileNameComponents(String filename) {
            StringTokenizer st = new StringTokenizer(filename, "_.");
            String prevField = null;
            while (st.hasMoreTokens()) {
                String s = st.nextToken();
                try {
                    // Only tokens starting with a digit are parsed, so labels such as uid skip the
                    // parse; a negative value starts with '-' and is skipped too.
                    boolean canBeNumber = true;
                    if (s.length() == 0) {
                        canBeNumber = false;
                    } else {
                        char c = s.charAt(0);
                        if (c < '0' || c > '9') {
                            canBeNumber = false;
                        }
                    }
                    if (canBeNumber) {
                        // A token like 12ab passes the digit check but fails here; the exception
                        // is swallowed and the token only becomes the next prevField.
                        long l = Long.parseLong(s);
                        if ("uid".equals(prevField)) {
                            subscriberId = l;
                        } else if ("rid".equals(prevField) || "recordTrackingId".equals(prevField)) {
                            recordingId = l;
                        } else if ("tid".equals(prevField)) {
                            trunkId = l;
                        } else if ("now".equals(prevField)) {
                            uploadTime = l;
                        }
                    }
                } catch (NumberFormatException nfe) {
                }
                // Set for every token, numbers included, so a value is only taken right after its
                // label.
                prevField = s;
            }
        }

        public long getSubscriberId() {
            return subscriberId;
        }

        protected void setSubscriberId(long subscriberId) {
            this.subscriberId = subscriberId;
        }

        public long getRecordingId() {
            return recordingId;
        }

        protected void setRecordingId(long recordingId) {
            this.recordingId = recordingId;
        }

        public long getTrunkId() {
            return trunkId;
        }

        protected void setTrunkId(long trunkId) {
            this.trunkId = trunkId;
        }

        public long getUploadTime() {
            return uploadTime;
        }

        protected void setUploadTime(long uploadTime) {
            this.uploadTime = uploadTime;
        }
    }

    /**
     * Pad to at least 11 and 8 digits, e.g. 345 becomes 00000000345 and 12 becomes 00000012;
     * larger ids print in full.
     */
    private static final DecimalFormat recordingIdFormat = new DecimalFormat("#00000000000");
    private static final DecimalFormat subscriberIdFormat = new DecimalFormat("#00000000");

    /**
     * Synchronized because the shared DecimalFormat instances are not thread-safe.
     */
    private static synchronized String convertRecordingId(long rid) {
        return recordingIdFormat.format(rid);
    }

    private static synchronized String convertSubscriberId(long sid) {
        return subscriberIdFormat.format(sid);
    }

    public UploadedTrunkFileNameUtil(FileNameComponents components) {
        this(components.getUploadTime(), components.getSubscriberId(), components.getRecordingId(), components.getTrunkId());
    }

    public UploadedTrunkFileNameUtil(long uploadTime, SubscriberBO sbo, long recordingTrackingId, long trunkId) {
        this(uploadTime, sbo.getTrackingId(), recordingTrackingId, trunkId);
    }

    /**
     * The subscriber id appears twice, padded after uid and unpadded after spkId; the trunk id and
     * upload time are not padded.
     */
    public UploadedTrunkFileNameUtil(long uploadTime, long sid, long recordingTrackingId, long trunkId) {
        StringBuffer suggestedName = new StringBuffer("tfr");

        suggestedName.append(".uid_").append(convertSubscriberId(sid));
        suggestedName.append(".rid_").append(convertRecordingId(recordingTrackingId));
        suggestedName.append(".tid_").append(trunkId);
        suggestedName.append(".spkId_").append(sid); // speaker id is taken to be the subscriber id
        suggestedName.append(".now_").append(uploadTime);

        allFilePrefix = suggestedName.toString();
        record2File = allFilePrefix + ".wav";
    }
    private String record2File;
    private String allFilePrefix;

    public String getRecord2FileName() {
        return record2File;
    }

    /**
     * The caller's original name is made safe on its own, then the whole prefixed name is passed
     * through toSafeFileName again.
     */
    public String getOrigFileName(String origFileName) {
        return PCNGUtil.toSafeFileName(allFilePrefix + ".orig." + PCNGUtil.toSafeFileName(origFileName, false), false);
    }

    public static String getOrigFileStart(RecordingBO rbo) {
        return getOrigFileStart(rbo.getSubscriberBO().getTrackingId(), rbo.getTrackingId());
    }

    /**
     * Gives the same text the constructor produces for trunk 0, up to and including now_, without
     * the upload time.
     */
    public static String getOrigFileStart(long sid, long rid) {
        return "tfr"
                + ".uid_" + convertSubscriberId(sid)
                + ".rid_" + convertRecordingId(rid)
                + ".tid_" + 0
                + ".spkId_" + sid
                + ".now_";
    }
}
