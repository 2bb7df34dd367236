/*
 * Contract for a store of byte arrays under string keys, with existence checks, key listing and
 * deletion.
 */
package com.lanretro.android.common;

import java.util.List;

public interface DataStore {
	public void put(String key, byte[] data);

	public byte[] get(String key);

	public boolean exists(String key);

	public List<String> list();

	public void delete(String key);
	
}
