/*
 * Number parsing that returns 0 on null, and splitting of CRLF-separated key=value text into a
 * HashMap.
 */
package com.valvilin.common;

import java.util.HashMap;
import java.util.Map;

public class StringUtil {
	
	/**
	 * Null or empty gives 0; the text is trimmed, so " 42 " gives 42, but non-numeric text still
	 * throws NumberFormatException.
	 */
	public static int Str2Int(String val) {
		if (isNullOrEmpty(val)) {
			return 0;
		} else {
			return Integer.parseInt(val.trim());
		}
	}
	
	public static boolean isNullOrEmpty(String str)
	{
		if (str == null || str.length() == 0)
			return true;
		return false;
	}
	
	/**
	 * Unlike Str2Int, there is no trim, and an empty string throws rather than giving 0.
	 */
	public static int StrToInt(String val) {
		if (val != null) {
			return Integer.parseInt(val);
		} else {
			return 0;
		}
	}
	 
	public static long StrToLong(String val) {
		if (val != null) {
			return Long.parseLong(val);
		} else {
			return 0;
		}
	}

	public static int my_parseInt(String val) {
		if (val != null) {
			return Integer.parseInt(val);
		} else {
			return 0;
		}
	}
	
	public static Map<String, String> spilt_keyvalues(String line) {
		Map<String, String> key_values = new HashMap<String, String>();
		
		// line must not be null; blank input gives an empty map.
		if (line.trim().length() > 0) {
			String[] key_value = line.split("\r\n");
			for (String kv : key_value) {
				// Only pieces with exactly one '=' are kept: "a=b=c" gives 3 parts and "a=" gives
				// 1, so both are dropped; a repeated key keeps its last value.
				String[] ss = kv.split("=");
				if (ss.length == 2) {
					key_values.put(ss[0], ss[1]);
				}
			}
		}
		return key_values;
	}
	
	public static Map<String, String> parseKeyValues(String script_str) {
		Map<String, String> key_values = new HashMap<String, String>();
		
		// Same splitting as spilt_keyvalues, but null also gives an empty map.
		if (script_str == null || script_str.trim().length() <= 0) {
			return key_values;
		}
				
		String[] key_value = script_str.split("\r\n");
		for (String kv : key_value) {
			String[] ss = kv.split("=");
			if (ss.length == 2) {
				key_values.put(ss[0], ss[1]);
			}
		}
		
		return key_values;
	}
	
}
