/*
 * Shared contract of DictObject and DictArray: text form and recursive copy.
 */
package com.fentelor.mobile.mobileconfig;

public interface MobileConfigEntity {
	public String toString();
	public <T extends MobileConfigEntity> T copy();
}
