package com.fentelor.mobile.mobileconfig.payloads;

import com.fentelor.mobile.mobileconfig.DictObject;

/**
 * This class represents the attribute items sent by a device, stored as key/value pairs.
 *
 */
public class DeviceAttributes{
	/** The object which stores all the MDM Attribute/Values. */
	protected DictObject contents;
	
	/**
	 * Instantiates a new MDM attributes using a pre-existing DictObject.
	 *
	 * @param dict a DictObject already containing key,value information
	 */
	public DeviceAttributes(DictObject dict){
		// The given dictionary is used as is, so changes made through it or through this object
		// show up in both.
		contents = dict;
	}
		
	/**
	 * Instantiate MDM attributes using Strings where every first 
	 * String is a Key and every second String is a Value.
	 *
	 * @param attrs the key/value Strings
	 */
	public DeviceAttributes(String ... attrs){
		// An odd count is rejected. Zero arguments give an empty dictionary.
		if (attrs.length%2 != 0) throw new IllegalArgumentException("Must supply an even number of arguments (key1, val1, key2, val2, ...)");
		
		contents = new DictObject();

		// A repeated key overwrites the earlier one: ("UDID","a","UDID","b") keeps "b".
		for (int i = 0; i < attrs.length; i += 2) contents.put(attrs[i], attrs[i+1]);
	}

	/**
	 * Get device specific value.
	 *
	 * @param key the raw key to use
	 * @return the value for key
	 */
	public String get(String key){ return contents.getString(key); }

	/**
	 * Set device value/Key pair.
	 *
	 * @param key the key to use
	 * @param value the value to set
	 * @return the string
	 */
	public String put(String key, String value) { contents.put(key,value); return value; }

	// Convenience Methods...
	
	/**
	 * The supplied CHALLENGE for this request.
	 *
	 * @return the challenge
	 */
	public String getChallenge() { return get("CHALLENGE"); }

	/**
	 * Sets the challenge.
	 *
	 * @param challenge the new challenge
	 */
	public void setChallenge(String challenge) { put("CHALLENGE",challenge); }

	/**
	 * The device ID.
	 *
	 * @return the device Id
	 */
	public String getDeviceID() { return get("UDID"); }

	/**
	 * Sets the device ID.
	 *
	 * @param udid the new device ID
	 */
	public void setDeviceID(String udid) { put("UDID",udid); }

	/**
	 * The version attribute.
	 *
	 * @return the version
	 */
	public String getVersion() { return get("VERSION"); }

	/**
	 * Sets the version.
	 *
	 * @param version the new version
	 */
	public void setVersion(String version) { put("VERSION",version); }

	/**
	 * The product of the device.
	 *
	 * @return product
	 */
	public String getProduct() { return get("PRODUCT"); }

	/**
	 * Sets the product of the device.
	 *
	 * @param product the new product
	 */
	public void setProduct(String product) { put("PRODUCT", product); }
	
	/**
	 * Instantiate new device-supplied attributes from XML string.
	 *
	 * @param xml the XML string
	 * @return the device attributes object
	 */
	public static DeviceAttributes fromXML(String xml) { return new DeviceAttributes(DictObject.fromXML(xml)); }

	/** 
	 * Get the device attributes as a plist XML document.
	 *
	 * @see java.lang.Object#toString()
	 */
	public String toString() {
		// The XML declaration, DOCTYPE and plist tags are added here with CRLF line ends.
		// contents.toString() supplies everything between the plist tags.
		return "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\r\n<!DOCTYPE plist PUBLIC \"-//Apple//DTD PLIST 1.0//EN\" \"http://www.apple.com/DTDs/PropertyList-1.0.dtd\">\r\n<plist>\r\n"+contents.toString()+"</plist>";
	}
}
