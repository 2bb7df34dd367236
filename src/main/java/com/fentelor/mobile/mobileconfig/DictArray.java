/*
 * List side of a property-list tree. It builds itself from the element children of an array node,
 * handing each child to DictObject.getObject, and writes itself back as indented array XML through
 * DictObject.getXMLString. The typed getters cast or stringify entries. copy rebuilds nested dicts
 * and arrays and shares every other value.
 */
package com.fentelor.mobile.mobileconfig;

import java.util.ArrayList;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class DictArray extends ArrayList<Object> implements MobileConfigEntity {
	public DictArray(Node n) {
		NodeList childNodeList = n.getChildNodes();

		for (int i = 0; i < childNodeList.getLength(); ++i) {
			Node child = childNodeList.item(i);
			// Only Element children become entries, so the whitespace text nodes between tags are
			// skipped.
			if (child instanceof Element) {
				add(DictObject.getObject(child));
			}
		}
	}
	
	public DictArray(Object ... o) {
		for(Object i : o) {
			add(i);
		}
		
	}
	
	public DictObject getDict(int index) {
		return (DictObject)get(index);
	}

	public DictArray getArray(int index) {
		return (DictArray)get(index);
	}
	
	public String getString(int index) {
		Object v = get(index);
		if(v == null) return null;
		// Concatenation stringifies any entry, so an Integer 5 gives "5" and a nested array gives
		// its XML text.
		return "" + v;
	}
	
	/**
	 * Example: [[[CN, x]], [[O, y]]] gives "CN=x, O=y". With no elements, the name is empty.
	 */
	public String toDN() {
		StringBuilder ret = null;
		
		for(int i=0; i<size(); ++i) {
			// element <index> is an array with 1 entry, which contains an array of (key, value)
			DictArray elem = getArray(i).getArray(0);
			if(ret == null) {
				ret = new StringBuilder();
				ret.append(elem.get(0) + "=" + elem.get(1));
			} else {
				ret.append(", " + elem.get(0) + "=" + elem.get(1));
			}
		}
		
		return ret == null ? "" : ret.toString();
	}
	
	public String toString(int depth) {
		String spaces = DictObject.getSpaces(depth);
		
		StringBuilder ret = new StringBuilder();
		ret.append("<array>");
		
		for(int i=0; i<size(); ++i) {
			ret.append("\r\n" + spaces + DictObject.getXMLString(get(i), depth+1));
		}
		// The closing tag uses the indent of depth-1, so at depth 2 the items get 8 spaces and the
		// tag gets 4; getSpaces returns empty below 1.
		ret.append("\r\n" + DictObject.getSpaces(depth-1) + "</array>");
		
		return ret.toString();
	}

	
	public String toString() {
		return toString(0);
	}

	public int getInt(int index) {
		String v = getString(index);
		// A null entry or an index past the end throws; a non-numeric entry throws with the parse
		// error wrapped.
		if(v == null) throw new RuntimeException("Array element'" + index + "' not found");
		
		try {
			return Integer.parseInt(v);
		} catch(Exception e) {
			throw new RuntimeException(e);
		}
	}
	
	@SuppressWarnings("unchecked")
	public <T extends MobileConfigEntity> T copy() {
		DictArray obj = new DictArray();
		for(int i=0; i<size(); ++i) {
			Object value = get(i);
			
			// Nested dicts and arrays are copied recursively, while strings, Integers, Booleans
			// and byte arrays are the same objects as in the original.
			if(value instanceof MobileConfigEntity) {
				obj.add(((MobileConfigEntity)value).copy());
			} else {
				obj.add(value);
			}
		}
		
		return (T) obj;
	}

}
