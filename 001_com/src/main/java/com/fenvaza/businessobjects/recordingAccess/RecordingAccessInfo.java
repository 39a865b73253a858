package com.fenvaza.businessobjects.recordingAccess;

import java.util.Locale;

/**
 * This interface represents the read only aspect of the RecordingAccess which
 * is able to tell how the data is contained and accessed, etc.
 *
 */
public interface RecordingAccessInfo {
    /**
     * This method describes how the subscriber to whom this access is set
     * is able to access Recording.
     *
     * @return String
     */
    public String getLocalizedExplanation()
        throws Exception;

    /**
     * Defines if a RecordingAccess is worth being displayed in the list.
     *
     * @return boolean
     */
    public boolean isWorthShown2Accessor();


    /**
     * This method tells if this type of share can be edited by users who own
     * both side of the relationship.
     *
     * @return boolean
     */
    public boolean isEditableShare();

    static class Util {
        /**
         * Single source of the locale for localized explanations. It always returns Locale.US,
         * whatever the user or system settings, so a change here affects every explanation.
         */
        public static Locale getCurrentLocale() {
            return Locale.US;
        }
    }
}
