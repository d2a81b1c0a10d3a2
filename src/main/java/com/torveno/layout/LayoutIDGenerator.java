/*
 * Hands out integer ids for string keys from a static counter and map shared by every caller:
 * getNewID returns the stored number for a known key, getID only looks one up, and getStringID
 * scans the map in reverse.
 */
package com.torveno.layout;

import java.util.HashMap;
import java.util.Iterator;

/**
 * Responsible for generating unique layout ids.
 * Will generate a unique id number starting at STARTING_NUMBER
 */
public class LayoutIDGenerator {
	private static int STARTING_NUMBER = 6000;
	private static int currentID = STARTING_NUMBER;
	private static HashMap<String, Integer> ids = new HashMap<String, Integer>();

	public static int getNewID(String id) {
		Integer existing = ids.get(id);
		int idInteger = existing != null ? existing : -1;
		if (idInteger == -1) {
			ids.put(id, currentID);
			// Stores the counter's value, then advances it, so the first key gets 6000 and the
			// next new key 6001.
			idInteger = currentID++;
		}
		return idInteger;
	}

	public static int getID(String id) {
		return ids.containsKey(id) ? ids.get(id) : -1;
	}

	public static String getStringID(int idInteger) {
		Iterator<String> it = ids.keySet().iterator();
		while (it.hasNext()) {
			String key = it.next();
			int value = ids.get(key);
			if (value == idInteger) {
				return key;
			}
		}
		return "";
	}

}
