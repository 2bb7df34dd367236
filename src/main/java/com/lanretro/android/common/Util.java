/*
 * Builds an Android Bundle from a flat list of alternating keys and values. Each value is stored
 * with the Bundle put method that matches its runtime type. Null values and unsupported types are
 * logged and left out, so they do not stop the rest of the list.
 */
package com.lanretro.android.common;

import android.os.Bundle;

public class Util {

	private static final Logger _myLogger = Logger.getInstance(Util.class);

	/**
	 * Function to make putting extras into an intent easier. e.g.
	 *
	 * Intent i = new Intent(someAction);
	 *
	 *
     * i.putExtras(getBundle(
	 *		IntentUtils.EXTRA_TYPE, certResponse.getResponseType().toString(),
	 *      IntentUtils.EXTRA_VALUES, finalValues));
	 *
	 */
	public static Bundle getBundle(Object... args) {
		Bundle extras = new Bundle();
		// args must alternate a String key and its value. An odd count reads past the end and
		// throws, and a non-String key fails the cast. For example, getBundle("a", 1, "b", "x")
		// stores putInt("a", 1) and then putString("b", "x").
		for (int i = 0; i < args.length; i+=2) {
			String key = (String)args[i];
			Object value = args[i+1];

			// A null value or an unmatched type only logs an error, so that key is absent from the
			// returned Bundle instead of failing the call.
			if (null == value) {
				_myLogger.error("Cannot put null");
			} else if (value instanceof String) {
				extras.putString(key, (String)value);
			} else if (value instanceof String[]) {
				extras.putStringArray(key, (String[])value);
			} else if (value instanceof Character) {
				extras.putChar(key, (Character)value);
			} else if (value instanceof char[]) {
				extras.putCharArray(key, (char[])value);
			} else if (value instanceof Byte) {
				extras.putByte(key, (Byte)value);
			} else if (value instanceof byte[]) {
				extras.putByteArray(key, (byte[])value);
			} else if (value instanceof Short) {
				extras.putShort(key, (Short)value);
			} else if (value instanceof short[]) {
				extras.putShortArray(key, (short[])value);
			} else if (value instanceof Integer) {
				extras.putInt(key, (Integer)value);
			} else if (value instanceof int[]) {
				extras.putIntArray(key, (int[])value);
			} else if (value instanceof Long) {
				extras.putLong(key, (Long)value);
			} else if (value instanceof long[]) {
				extras.putLongArray(key, (long[])value);
			} else if (value instanceof Float) {
				extras.putFloat(key, (Float)value);
			} else if (value instanceof float[]) {
				extras.putFloatArray(key, (float[])value);
			} else if (value instanceof Double) {
				extras.putDouble(key, (Double)value);
			} else if (value instanceof double[]) {
				extras.putDoubleArray(key, (double[])value);
			} else if (value instanceof Boolean) {
				extras.putBoolean(key, (Boolean)value);
			} else if (value instanceof boolean[]) {
				extras.putBooleanArray(key, (boolean[])value);
			} else {
				_myLogger.error("Unsupported value type %s (%s)", "" + value.getClass(), "" + value);
			}
		}
		return extras;
	}

}
