package com.mivaro.rsf;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Attachments table.
 */
public abstract class Attachments {

	/**
	 * Keys reserved for the framework; putAtC and setAtC throw RSFException for any of them. The
	 * list is a public ArrayList, so entries added at runtime are rejected too.
	 */
	public static final List<String> PRESERVED_ATTR_KEYS = new ArrayList<String>(
			Arrays.asList("mac", "consumer", "consumerHost", "RSF_MSG_CODE", "rsf_sample_flag", "_CTG", "RSF_MOCK"));

	/**
	 * Each thread starts with an empty map, but after cleanAtC stores null the initial value is
	 * not created again, so get() returns null until a map is put back.
	 */
	private static ThreadLocal<Map<String, String>> attAtC = new ThreadLocal<Map<String, String>>() {
		@Override
		protected Map<String, String> initialValue() {
			return new HashMap<String, String>();
		}
	};

	private static ThreadLocal<Map<String, String>> attAtS = new ThreadLocal<Map<String, String>>() {
		@Override
		protected Map<String, String> initialValue() {
			return new HashMap<String, String>();
		}
	};

    /**
     * @deprecated use putAtC instead.
     *
     * @param key
     * @param value
     */
    @Deprecated
    public static void put(String key, String value){
        Attachments.putAtC(key, value);
    }

	/**
	 * Put a key-value into attachments on consumer side.
	 * 
	 * @param key
	 * @param value
	 */
	public static void putAtC(String key, String value) {
		if (PRESERVED_ATTR_KEYS.contains(key)) {
			throw new RSFException("Attachment key " + key + " is preserved.");
		}

		// put KV into Object
		Map<String, String> map = attAtC.get();
		// Needed because cleanAtC leaves null in the thread-local rather than removing it.
		if (map == null) {
			map = new HashMap<String, String>();
			attAtC.set(map);
		}
		map.put(key, value);
	}

    /**
     * @deprecated use setAtC instead.
     *
     * @param map
     */
    @Deprecated
    public static void set(Map<String, String> map) {
        Attachments.setAtC(map);
    }

	/**
	 * Set a map into attachments on consumer side.
	 * 
	 * @param map
	 */
	public static void setAtC(Map<String, String> map) {
		// Every key is checked before anything is stored, so a rejected map leaves the current
		// attachments unchanged. The caller's map itself is kept, not a copy.
		for (String key : map.keySet()) {
			if (PRESERVED_ATTR_KEYS.contains(key)) {
				throw new RSFException("Attachment key " + key + " is preserved.");
			}
		}

		// put map into Object
		attAtC.set(map);
	}

	/**
	 * @return get all attachments on consumer side, or null if there isn't any.
	 */
	public static Map<String, String> getAllAtC() {
		// Returns the live map, so changes to it affect the next call; null after cleanAtC.
		return Attachments.attAtC.get();
	}

	/**
	 * Put a key-value into attachments on provider side.
	 * <p>
	 * This method is for user to put extra K-V into result attachments
	 * 
	 * @param key
	 * @param value
	 */
	public static void putAtS(String key, String value) {
		// The provider side has no reserved-key check.
		Map<String, String> map = attAtS.get();
		if (map == null) {
			map = new HashMap<String, String>();
			attAtS.set(map);
		}
		map.put(key, value);
	}

    /**
     * @deprecated use getAtS instead.
     * @param key
     * @return
     */
    @Deprecated
    public static String get(String key){
        return getAtS(key);
    }

	/**
	 * Get a value by key from attachments on provider side.
	 * <p>
	 * This method is for user to get extra K-V from result attachments
	 *
	 * @param key
	 * @return
	 */
	public static String getAtS(String key) {
		Map<String, String> map = attAtS.get();
		if (map == null) {
			return null;
		}
		return map.get(key);
	}

	/**
	 * @return get all attachments on provider side.
	 */
	public static Map<String, String> getAllAtS() {
		// Read-only view of the live map; null after cleanAtS.
		return Attachments.attAtS.get() == null ? null : Collections.unmodifiableMap(Attachments.attAtS.get());
	}

    /**
     * @deprecated use getAllAtS instead.
     * @return
     */
    @Deprecated
    public static Map<String, String> getAll(){
        return getAllAtS();
    }

    /**
     * @deprecated use cleanAtC instead.
     */
    @Deprecated
    public static void clean(){
        cleanAtC();
    }

	/**
	 * clean all attachments on consumer side.<br>
	 * It should be invoked by RSF, user mustn't invoke this method.
	 */
	public static void cleanAtC() {
		Attachments.attAtC.set(null);
	}

	/**
	 * clean all attachments on provier side.<br>
	 * It should be invoked by RSF, user mustn't invoke this method.
	 */
	public static void cleanAtS() {
		Attachments.attAtS.set(null);
	}
}
