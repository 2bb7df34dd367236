/*
 * Splits a subject such as "CN=a,O=b" into one entry per attribute=value pair, each entry a
 * one-item array that wraps an attribute/value array.
 */
package com.fentelor.mobile.mobileconfig;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class SubjectNameArray extends DictArray {   

	public static final Pattern pattern = Pattern.compile("([A-Za-z0-9.]+)=([^,]+)");

	public SubjectNameArray(String subject) {

		super();
		Matcher m = pattern.matcher(subject);
		while(m.find()) {
			String attr = m.group(1);
			String value = m.group(2);
			add(new DictArray(new DictArray(attr,value)));
		}
		// A subject with no matched pair, such as an empty string, is rejected.
		if (size() == 0) {
			throw new RuntimeException("Invalid subject '" + subject + "'");
		}
		
	}
	
}
