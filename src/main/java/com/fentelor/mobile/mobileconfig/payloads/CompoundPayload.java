package com.fentelor.mobile.mobileconfig.payloads;

import com.fentelor.mobile.mobileconfig.DictArray;
import com.fentelor.mobile.mobileconfig.DictObject;
import com.fentelor.mobile.mobileconfig.Payload;
import com.fentelor.mobile.util.Logger;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Collection;
import java.util.HashSet;
import java.util.Iterator;

/**
 * Subclass of Payload which can contain other Payloads, such as a WiFiPayload.
 *
 */
public  class CompoundPayload extends Payload implements Iterable<Payload> {
	
	/** The logger instance for this class. */
	private static final Logger logger = Logger.getInstance(CompoundPayload.class);
	
	/** The payload type of a compound payload. */
	public static final String type = "Configuration";
	/**
	 * The no-argument constructor passes no type, display name or ID to the superclass.
	 */
	public CompoundPayload(){}

	/**
	 * Instantiates a new compound payload.
	 *
	 * @param displayName the display name of the payload
	 * @param id the ID of the payload
	 * @param children the children payloads to include
	 */
	public CompoundPayload(String displayName, String id, Payload ... children) {
		super(type, id, displayName);
		DictArray childs = new DictArray();
		// Each child is stored as its contents dictionary, not as the Payload object. Iteration
		// later rebuilds Payload objects from these dictionaries. With no children, PayloadContent
		// is an empty array.
		for (Payload child : children) childs.add(child.getContents());
		contents.put("PayloadContent", childs);
	}
	
	/**
	 * Initialize contents from existing DictObject. Does nothing for this payload.
	 * 
	 * @param contents the contents to use as a source
	 */
	@Override
	public void init(DictObject contents) {
	}
	
	/**
	 * Add child payload.
	 *
	 * @param payload the payload to add
	 */
	public void addChild(Payload payload) {
		// Only the child's contents dictionary is appended to PayloadContent; the Payload object
		// passed in is not kept.
		getChildren().add(payload.getContents());
	}
	
	/**
	 * Get the list of children Payloads belonging to this Payload.
	 *
	 * @return the list of children.
	 */
	public DictArray getChildren() { return contents.getArray("PayloadContent"); }

	/**
	 * Find child Payload objects which use/reference a certificate with the specified UUID.
	 *
	 * @param certUUID the cert uuid
	 * @return the collection< payload>
	 */
	@SuppressWarnings("unchecked")
	public <T extends Payload> Collection<T> findChildrenForCertificate(String certUUID) {
		// A HashSet drops duplicates according to Payload equality and does not keep the order of
		// the children.
		Collection<T> result = new HashSet<T>();
		
		for (Payload child : this) {
			if (child instanceof WifiPayload) {
				WifiPayload wPayload = (WifiPayload)child;
				if (certUUID.equalsIgnoreCase(wPayload.getCertUUID())) {
					result.add((T)wPayload);
				}
			} else if (child instanceof VPNPayload) {
				VPNPayload vPayload = (VPNPayload)child;
				if (certUUID.equalsIgnoreCase(vPayload.getCertUUID())) {
					result.add((T)vPayload);
				}
			} else if (child instanceof CompoundPayload) {
				// Nested compound payloads are searched recursively, to any depth.
				CompoundPayload cPayload = (CompoundPayload)child;
				result.addAll((Collection<T>)cPayload.findChildrenForCertificate(certUUID));
			} else {
				// Any other payload type counts only if it has a public no-argument getCertUUID
				// method; types without one are skipped.
				Method certMethod = null;
				try {
					certMethod = child.getClass().getMethod("getCertUUID");
				} catch (NoSuchMethodException nsme) {
					certMethod = null;
				} catch (SecurityException se) {
					certMethod = null;
				} catch (Exception e) {
					logger.warning("Unexpected error getting certificate UUID while searching for %s: %s",certUUID,e.toString());
					certMethod = null;
				}
				
				if (certMethod == null) continue;
				
				String cUUID = null;
				
				//call the getCertUUID() method reflectively, with catches for anything that goes wrong so we avoid a crash.
				try {
					// A return value that is not a String throws ClassCastException, which the
					// general catch below logs before the child is skipped.
					cUUID = (String)certMethod.invoke(child);
				} catch (InvocationTargetException ite) {
					cUUID = null;
					logger.warning("Unexpected getCertUUID() threw while searching for certificates matching %s: %s",certUUID,ite.toString());
				} catch (IllegalAccessException iae) {
					cUUID = null;
				} catch (IllegalArgumentException iae) {
					cUUID = null;
				} catch (Exception e) {
					cUUID = null;
					logger.warning("Unexpected error getting certificate UUID while searching for %s: %s",certUUID,e.toString());				}
				
				if (cUUID == null) continue;
				
				// UUIDs are compared case-insensitively here, as in the Wifi and VPN branches.
				if (cUUID.equalsIgnoreCase(certUUID)) {
					result.add((T)child);
				}
			}
		}
		
		return result;
	}

	/**
	 * Find child Payload objects which are instances of the specified class.
	 *
	 * @param clazz the class to match
	 * @return the collection< payload>
	 */
	@SuppressWarnings("unchecked")
	public <T extends Payload> Collection<T> findChildrenByClass(Class<T> clazz) {
		Collection<T> result = new HashSet<T>();
		
		for (Payload child : this) {
			// A child that matches is added itself, and its own children are not searched even if
			// it is a compound payload.
			if (clazz.isInstance(child)) {
				result.add((T)child);
			} else if (child instanceof CompoundPayload) {
				result.addAll(((CompoundPayload)child).findChildrenByClass(clazz));
			}
		}
		
		return result;
	}
	
	/**
	 * Find child Payload objects which match the specified payload type.
	 *
	 * @param payloadType the payload type to match
	 * @return the collection< payload>
	 */
	@SuppressWarnings("unchecked")
	public <T extends Payload> Collection<T> findChildrenByType(String payloadType) {
		Collection<T> result = new HashSet<T>();
		
		for (Payload child : this) {
			// As in findChildrenByClass, a compound child that matches the type is not searched
			// further.
			if (child.getPayloadType().equals(payloadType)) {
				result.add((T)child);
			} else if (child instanceof CompoundPayload) {
				Collection<Payload> children = ((CompoundPayload)child).findChildrenByType(payloadType);
				for (Payload foundChild : children) {
					result.add((T)foundChild);
				}
			}
		}
		
		return result;
	}
	
	/** 
	 * Find the child Payload object which matches the specified payload UUID.
	 * @param uuid the UUID to match
	 * @return the matching payload, or null if none matches
	 */
	@SuppressWarnings("unchecked")
	public <T extends Payload> T findChildByUUID(String uuid) {
		for (Payload child : this) {
			// The search is depth-first. A direct child is checked before its descendants, and the
			// first match in array order wins.
			if (child.getUUID().equals(uuid)) {
				return (T)child;
			} else if (child instanceof CompoundPayload) {
				T result = ((CompoundPayload)child).findChildByUUID(uuid);
				if (result != null) {
					return (T)result;
				}
			}
		}
		
		return null;
	}
	
	/** 
	 * Get iterator over children payloads.
	 * @return iterator over children.
	 * @see java.lang.Iterable#iterator()
	 */
	public Iterator<Payload> iterator() {
		return new java.util.Iterator<Payload>() {
			// Walks the raw PayloadContent array. Every next() builds a new Payload via
			// fromDictObject, so two passes return distinct objects for the same child.
			final Iterator<Object> children = getChildren().iterator(); 
			public boolean hasNext() {
				return children.hasNext();
			}

			public Payload next() {
				return fromDictObject((DictObject)children.next());
			}

			public void remove() {
				// Removes the dictionary from the underlying PayloadContent array, so the removal
				// changes this payload's contents.
				children.remove();
			}
		};
	}
	
	/**
	 * Remove a child Payload reference. Checks for identity (same object) using the UUID of the payload.
	 *
	 * @param payload the payload to remove
	 * @return the removed payload
	 * @deprecated use <code>removeChildWithUUID(Payload.getUUID())</code>
	 */
	@Deprecated
	public Payload removeChild(Payload payload) {
		return removeChildWithUUID(payload.getUUID());
	}
	
	/**
	 * Remove a child Payload reference by UUID. 
	 *
	 * @param uuid the UUID to match
	 * @return the removed payload
	 */
	public Payload removeChildWithUUID(String uuid) {
		Iterator<Payload> iter = iterator();
		while (iter.hasNext()) {
			Payload payload = iter.next();
			// Only direct children are checked, unlike findChildByUUID. A nested payload with this
			// UUID is not removed, and the call then returns null.
			if (payload.getUUID().equals(uuid)) {
				iter.remove();
				return payload;
			}
		}
		
		return null;
	}
}
