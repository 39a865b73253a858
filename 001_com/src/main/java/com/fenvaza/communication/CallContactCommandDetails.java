package com.fenvaza.communication;

import com.fenvaza.businessobjects.ContactBO;
import com.fenvaza.businessobjects.ContactMethodBO;

/**
 * Refers to the contact and contact method by long id, while the number to dial is returned as a
 * ready string.
 */
public interface CallContactCommandDetails {
    public long getContact2Call()
            throws Exception;

    /**
     * if any format is necessary on number translation, execute it at runtime
     * on the phone number. You can implement various methods to format the number
     *
     * @return String
     */
    public String getContact_Number2Dial()
            throws Exception;

    /**
     * this method returns the phone type to use so we can present which
     * contact is being dialed and at which of its numbers.
     *
     * @return long
     */
    public long getContact_ContactMethod2Use()
            throws Exception;

    /**
     * Gives the call target as business objects rather than as ids.
     */
    public interface CallContactTarget {
        public ContactBO getContact2Call();

        public ContactMethodBO getContactMetho2Call();
    }
}
