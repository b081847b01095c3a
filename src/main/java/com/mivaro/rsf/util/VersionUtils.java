/*
 * Reports the framework version from the package manifest of Service and compares dotted numeric
 * version strings. Each comparison result is cached under the key "version1/version2".
 */
package com.mivaro.rsf.util;

import com.mivaro.rsf.model.Service;

import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;

/**
 * 版本号相关辅助类
 */
public abstract class VersionUtils {

	public static ConcurrentMap<String, Integer> resultCache = new ConcurrentHashMap<String, Integer>();

	/**
	 * 获取当前版本号
	 * 
	 * @return
	 */
	public static String getVersion() {
		Package pkg = Service.class.getPackage();
		// Returns null when the package has no specification version.
		return pkg.getSpecificationVersion();
	}

	/**
	 * 比较大小版本
	 * 
	 * @param version1
	 * @param version2
	 * @return
	 */
	public static int compare(String version1, String version2) {
		String key = version1 + "/" + version2;
		Integer result = resultCache.get(key);
		if (result != null) {
			return result.intValue();
		} else {
			result = _compare(version1, version2);
			resultCache.put(key, result);
			return result;
		}
	}

	/**
	 * 比较
	 * 
	 * @param version1
	 * @param version2
	 * @return
	 */
	private static int _compare(String version1, String version2) {
		String[] v1 = StringUtils.split(version1, ".");
		String[] v2 = StringUtils.split(version2, ".");

		// version未指定
		if (v1 == null || v2 == null) {
			// A null split result sorts first. Both null gives 0, and only v2 null gives 1.
			return (v1 == v2) ? 0 : (v1 != null) ? 1 : -1;
		}

		// 比较版本号
		int min = Math.min(v1.length, v2.length);
		for (int i = 0; i < min; i++) {
			int n1 = Integer.parseInt(v1[i]);
			int n2 = Integer.parseInt(v2[i]);
			if (n1 != n2) {
				// Segments compare as numbers, so "1.10" vs "1.9" gives 10 - 9 = 1. Only the sign
				// is meaningful, since the value is a difference.
				return n1 - n2;
			}
		}

		// When all shared segments are equal, the longer version is greater: "1.2" vs "1.2.0"
		// gives 2 - 3 = -1.
		return v1.length - v2.length;
	}
}
