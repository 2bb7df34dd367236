/*
 * Map side of the property-list tree, and the entry point for parsing. fromXML parses the text,
 * takes the first dict element and walks its children as alternating key and value elements;
 * getObject turns each value element into a String, Integer, byte array, Boolean, DictArray or
 * DictObject. toString(depth) and getXMLString turn the tree back into indented XML, and DictArray
 * calls these same static helpers for its items. The typed getters cast or stringify map values.
 */
package com.fentelor.mobile.mobileconfig;

import com.fentelor.mobile.util.Logger;
import com.fentelor.mobile.util.Util;
import com.fentelor.mobile.util.XML;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class DictObject extends HashMap<String, Object> implements MobileConfigEntity {
	private static final Logger logger = Logger.getInstance(DictObject.class);

	public DictObject getDict(String key) {
		return (DictObject)get(key);
	}
	
	public static DictObject fromXML(String xml) {
		try {
			Document doc = XML.parse(xml);
			
			NodeList nl = doc.getElementsByTagName("dict");
			
			// only the first dict is used; if there is none, this will throw an exception.
			return new DictObject(nl.item(0));
		} catch (IOException e) {
			logger.error(e, "Error parsing XML");
			throw new RuntimeException(e);
		}
	}
		
	
	public DictObject() {
		
	}
	
	public DictArray getArray(String key) {
		return (DictArray)get(key);
	}

	public boolean getBoolean(String key) {
		Boolean b = (Boolean)get(key);
		// An absent key reads as false; a stored value that is not a Boolean fails the cast
		// instead.
		if(b == null) return false;
		return b;
	}

	public String getString(String key) {
		Object v = get(key);
		if(v == null) return null;
		return "" + v;
	}

	public int getInt(String key) {
		String v = getString(key);
		// The value goes through getString first, so a number stored as the String "42" also
		// parses. A missing key throws here, whereas getString returns null.
		if(v == null) throw new RuntimeException("Key '" + key + "' not found");
		
		try {
			return Integer.parseInt(v);
		} catch(Exception e) {
			throw new RuntimeException(e);
		}
	}
	
	public DictObject(Node n) {
		// Holds the pending key between a key element and its value element; it is cleared after
		// each value is stored, so a second key in a row throws.
		String key = null;

		NodeList childNodeList = n.getChildNodes();

		for (int i = 0; i < childNodeList.getLength(); ++i) {
			Node child = childNodeList.item(i);
			if (child instanceof Element) {
				Element el = ((Element) child);
				String elName = el.getTagName();
				String content = el.getTextContent();

				// The key tag is matched ignoring case, while getObject matches value tags
				// exactly.
				if (elName.equalsIgnoreCase("key")) {
					if (key != null) {
						// Expected value for the previous key!
						throw new RuntimeException("Missing value for key='" + key + "'");
					}
					key = content;
				} else if (key != null) { // value; values without a key are skipped
					Object value = getObject(child);
					// A repeated key overwrites the earlier value, because this is a HashMap put.
					put(key, value);
					key = null;
				}
			}
		}
	}
	
	public String toString() {
		return toString(0);
	}
	
	public static String getSpaces(int depth) {
		if(depth < 1) return "";
		
		// Four spaces per level, so depth 3 gives 12 spaces.
		int len = depth*4;
		char[] indent = new char[len];
		
		for(int i=0; i<len; ++i) {
			indent[i] = ' ';
		}
		
		return new String(indent);
	}
	
	public String toString(int depth) {
		String spaces = getSpaces(depth);
		
		StringBuilder ret = new StringBuilder();
		ret.append("<dict>");
		
		// Keys are written in HashMap iteration order, not in the order they were parsed.
		for(String k : keySet()) {
			ret.append("\r\n" + spaces + "<key>" + XML.escape(k) + "</key>");
			
			try {
				// The value follows its key on the same line, for example
				// <key>a</key><string>b</string>.
				ret.append(getXMLString(get(k), depth+1));
			} catch(Throwable e) {
				logger.error(e, "DictObject.toString(): error at depth %d: key=%s", depth, k);
				throw new RuntimeException(e);
			}
		}
		
		ret.append("\r\n" + getSpaces(depth-1) + "</dict>");
		
		return ret.toString();
	}
	
	public static String getXMLString(Object v) {
		return getXMLString(v, 0);
	}
	
	public static String getXMLString(Object v, int depth) {
		// Only these six kinds can be written. null, or any other type such as a Long, falls
		// through to the else branch and throws an Error.
		if(v instanceof DictObject) {
			return ((DictObject) v).toString(depth);
		} else if(v instanceof DictArray) {
			return ((DictArray) v).toString(depth);
		} else if(v instanceof Integer) {
			return "<integer>" + v + "</integer>";
		} else if(v instanceof String) {
			return "<string>" + XML.escape(v) + "</string>";
		} else if(v instanceof Boolean) {
			if((Boolean)v) {
				return "<true/>";
			} else {
				return "<false/>";
			}
		} else if(v instanceof byte[]) {
			return "<data>" + Util.toBase64((byte[])v) + "</data>";
		} else {
			Error e = new Error("getXMLString: UNKNOWN TYPE " + v + " AT DEPTH " + depth);
			logger.error(e, "Error!");
			throw e;
		}
	}
	
	@SuppressWarnings("unchecked")
	public <T extends MobileConfigEntity> T copy() {
		DictObject obj = new DictObject();
	
		for(String key : keySet()) {
			Object value = get(key);
			
			// Nested entities are copied deeply; other values are shared with the original map.
			if(value instanceof MobileConfigEntity) {
				obj.put(key, ((MobileConfigEntity)value).copy());
			} else {
				obj.put(key, value);
			}
		}
		
		return (T)obj;
	}
	
	public static Object getObject(Node child) {
		// Callers pass only Element nodes; any other Node type fails this cast.
		Element el = ((Element) child);
		String elName = el.getTagName();

		if (elName.equals("string")) {
			return el.getTextContent();
		} else if (elName.equals("integer")) {
			return Integer.parseInt(el.getTextContent());
		} else if (elName.equals("data")) {
			// Line breaks inside data content are removed before decoding, whereas base64 elements
			// are decoded as given.
			return Util.fromBase64(el.getTextContent().replaceAll("[\r\n]", ""));
		} else if (elName.equals("array")) {
			return new DictArray(child);
		} else if (elName.equals("dict")) {
			return new DictObject(child);
		} else if(elName.equals("base64")) {
			return Util.fromBase64(el.getTextContent());
		} else if(elName.equals("true")) {
			return true;
		} else if(elName.equals("false")) {
			return false;
		} else {
			// An unrecognised tag is logged and kept as its raw text, so it is later written back
			// as a string element.
			logger.warning("UNKNOWN TYPE:" + elName);
			return el.getTextContent();
		}
	}
	
	public Map<String, String> toStringMap() {
		Map<String, String> dictAsStrings = new HashMap<String, String>();
		
		for (String k : keySet()) {
			// Values go through getString, so nested dicts and arrays become their XML text and
			// absent values stay null.
			dictAsStrings.put(k, getString(k));
		}
		
		return dictAsStrings;
	}
	
}
