/*
 * Provides blank checks and a lookup that prefers a JVM system property over an environment
 * variable.
 */
package com.ai.aif.log4x.agent.util;

public class StringUtils {

	public static boolean isBlank(String str) {
		// Whitespace-only text is blank, so "  " returns true.
		return str == null || str.trim().isEmpty();
	}

	public static boolean isNotBlank(String str) {
		return !isBlank(str);
	}

	/**
	 * 读取JVM系统属性，其次环境变量，都没有设置时返回默认值
	 * 
	 * @param key
	 * @param def
	 * @return
	 */
	public static String getPropertyOrEnv(String key, String def) {
		String value = System.getProperty(key);
		// A property that is only blank also falls back to the environment, not just a missing
		// one.
		if (isBlank(value)) {
			value = System.getenv(key);
		}
		return isBlank(value) ? def : value;
	}

	public static String getPropertyOrEnv(String key) {
		return getPropertyOrEnv(key, null);
	}
}
