package com.fenvaza.communication;

import com.fenvaza.businessobjects.faces.TrackableObject;

/**
 * A contact method is a way a communication sifter can contact a contact. The contact
 * method could be an e-mail or a telephone number, an http address, etc.
 * 
 *
 */
public interface ContactMethod
    extends TrackableObject {
    /**
     * This method returns the way that a user wants to be called on the phone.
     *
     * @return String
     */
    public String getCallableFormat() throws Exception;

    public ContentCreator getContentCreator();

    /**
     * Base class that gives every subclass a tracking id of 0 unless overridden.
     */
    public abstract class AbstractContactMethod
        implements ContactMethod {
        /**
         * Fixed serial id, needed because TrackableObject makes this class Serializable.
         */
        private static final long serialVersionUID = 3679617148275353150L;

        public long getTrackingId() {
            return 0;
        }
    }
}
