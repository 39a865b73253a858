/*
 * A ConfigProvider that is also a TrackableObject and whose properties can be set.
 */
package com.fenvaza.util;

import com.fenvaza.businessobjects.faces.TrackableObject;

public interface ConfigProviderTrackable extends ConfigProvider, TrackableObject
{
	public void setConfigProperty(String name, String value);
}
