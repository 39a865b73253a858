/*
 * Base class for persisted business objects, keyed by a tracking id. Unsaved objects get unique
 * negative ids from a shared counter, and setTrackingId limits when an id may change. equals and
 * hashCode use the class together with the id. Configuration properties are created lazily on
 * first access, filled by a subclass hook, and read through the ConfigProvider methods. A
 * per-property creation date map sits beside them.
 */
package com.fenvaza.businessobjects;

import com.fenvaza.businessobjects.faces.TrackableObject;
import com.fenvaza.util.ConfigProvider;
import com.fenvaza.util.ConfigProviderTrackable;
import com.fenvaza.util.PCNGUtil;

import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;
import java.util.Set;

import javax.persistence.Column;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.MappedSuperclass;
import javax.persistence.Transient;

@MappedSuperclass
public class AbstractBO implements TrackableObject, ConfigProvider, ConfigProviderTrackable {

	private static final long serialVersionUID = -5362787961776525482L;

	/**
	 * Counts down, so unsaved objects get -1, -2, -3 and so on, all distinct from positive ids.
	 */
	private static long unsaved_id_start = -1;
	
	private long trackingId = nextUnsavedId();

	/**
	 * Synchronized so objects created on different threads never share an unsaved id.
	 */
	private static synchronized long nextUnsavedId() {
		return unsaved_id_start--;
	}

	private byte active = 1;
	
	private boolean imuteableTrackingId;
	
	private Properties customConfigProperties;
	
	private Map<String, Date> customConfigPropertyCreationDate = new HashMap<String, Date>();
	
	/**
	 * Copies only the tracking id, the active flag and the immutability flag.
	 * 
	 * @param bo
	 */
	public void copy(AbstractBO bo) {
		this.trackingId = bo.trackingId;
		this.active = bo.active;
		this.imuteableTrackingId = bo.imuteableTrackingId;
	}
	
	@Override
	@Id
	@GeneratedValue(strategy = GenerationType.AUTO)
	@Column(name = "trackingId", unique = true, nullable = false, updatable = false)
	public long getTrackingId() {
		return this.trackingId;
	}

	/**
	 * Setting the same value does nothing. A positive id can never change. A zero or negative id
	 * can change unless it is marked immutable. For example, -3 may become 42, but a later change
	 * from 42 to 43 throws.
	 */
	public void setTrackingId(long trackingId) {
		if (this.trackingId == trackingId) {
			return;
		}
		if(this.trackingId > 0) {
			throw new RuntimeException("Hmm, trackingId (" + this.trackingId + ") is greater than zero already. Trying to set to " + trackingId);
		} else if(isImuteableTrackingId()) {
			throw new RuntimeException("Hmm, trackingId (" + this.trackingId + ") is less than zero, but it was set as immuteable.");
		}
		this.trackingId = trackingId;
	}

	public byte getActive() {
		return active;
	}

	public void setActive(byte active) {
		this.active = active;
	}

	public void setActiveBoolean(boolean active) {
		this.active = (byte) (active ? 1 : 0);
	}

	@Transient
	public boolean isActiveBoolean() {
		return active != (byte) 0;
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj) {
			return true;
		} else if (obj == null) {
			return false;
		} else if (obj.getClass().equals(this.getClass())) {
			// Objects of the same class are equal when their ids match.
			return this.getTrackingId() == ((TrackableObject) obj).getTrackingId();
		}
		// Object.equals is identity, which was already tested above, so objects of different
		// classes are never equal.
		return super.equals(obj);
	}

	@Override
	public String toString() {
		return toStringInternal();
	}

	private String toStringInternal() {
		return this.getClass().getSimpleName() + ": " + this.getTrackingId();
	}

	public String toStringFull() {
		return super.toString() + " - " + toStringInternal();
	}

	@Override
	public int hashCode() {
		// include the class name so objects of different types with the same id hash differently
		return (this.getClass().getCanonicalName() + "--" + this.getTrackingId() + ".hashCode.xasdfer").hashCode();
	}

	@Transient
	public boolean isImuteableTrackingId() {
		return imuteableTrackingId;
	}

	public void setImuteableTrackingId(boolean imuteableTrackingId) {
		this.imuteableTrackingId = imuteableTrackingId;
	}

	@Override
	public void setConfigProperty(String name, String v) {
		// Called first so the lazily created Properties exist before they are written.
		getConfigProperties();
		customConfigProperties.setProperty(name, v);
	}

	public void deleteConfigProperty(String name) {
		getConfigProperties();
		customConfigProperties.remove(name);
	}

	/**
	 * The parent-check flag defaults to true when unset and is never applied to its own lookup.
	 * This class's _getConfigProperty ignores the flag, so it only matters to an override.
	 */
	public String getConfigProperty(String name) {
		boolean checkParent = false;
		if (!"quavibex.check.parent.account.config".equals(name)) {
			String s = _getConfigProperty("quavibex.check.parent.account.config", false);
			if (s != null) {
				checkParent = PCNGUtil.isTrue(s);
			} else {
				checkParent = true;
			}
		}
		return _getConfigProperty(name, checkParent);
	}

	/**
	 * Entries from bo replace entries with the same name here, and their creation dates are copied
	 * too.
	 */
	public void copyConfigProperties(AbstractBO bo) {
		getConfigProperties();
		customConfigProperties.putAll(bo.getConfigProperties());
		customConfigPropertyCreationDate.putAll(bo.customConfigPropertyCreationDate);
	}

	@Transient
	public Properties getConfigProperties() {
		// The subclass hook runs only when the Properties are first created or after
		// clearLoadedConfigProperties.
		if (customConfigProperties == null) {
			customConfigProperties = new Properties();
			doExtraLoadCustomProperties(customConfigProperties);
		}

		return customConfigProperties;
	}

	protected void doExtraLoadCustomProperties(Properties props) {
		// this can be used by BO to load additional properties
	}

	/**
	 * Discards values set in memory and reloads them through doExtraLoadCustomProperties.
	 */
	public void clearLoadedConfigProperties() {
		customConfigProperties = null;
		this.getConfigProperties();
	}

	protected String _getConfigProperty(String name, boolean checkParent) {
		Properties props1 = getConfigProperties();
		if (props1 != null) {
			return props1.getProperty(name);
		}
		return null;
	}

	@Override
	public String getConfig(String key) {
		return getConfigProperty(key);
	}

	@Override
	@Transient
	public Set<String> getConfigNames() {
		// Only keys whose key and value are both Strings are listed.
		return getConfigProperties().stringPropertyNames();
	}

	/**
	 * Returns null when no date was recorded for the name.
	 */
	public Date getCustomPropertyCreationDate(String propertyName) {
		return customConfigPropertyCreationDate.get(propertyName);
	}

	public void setCustomPropertyCreationDate(String propertyName, Date date) {
		customConfigPropertyCreationDate.put(propertyName, date);
	}
}
