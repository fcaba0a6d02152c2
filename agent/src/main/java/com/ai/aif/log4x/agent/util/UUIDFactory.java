/*
 * Returns a new random UUID as its 36-character hyphenated string.
 */
package com.ai.aif.log4x.agent.util;

import java.util.UUID;

public class UUIDFactory {

	public static String createUUID() {
		return UUID.randomUUID().toString();
	}
}
