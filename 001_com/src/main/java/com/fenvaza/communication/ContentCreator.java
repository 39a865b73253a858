package com.fenvaza.communication;

import com.fenvaza.businessobjects.faces.TrackableObject;

/**
 * In communication, the system needs to know the who made the content of the communication.
 * To do that, the system needs to have an object that identifies the people and
 * organizations. These objects are called ContentCreators.
 *
 *
 */
public interface ContentCreator extends TrackableObject {
    /**
     * Name used when showing who produced the content.
     */
    public String getPreferredName4Display();
}
