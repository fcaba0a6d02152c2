/*
 * Reports the host IP address, the host name and the configured port. Both host lookups fall back
 * to the loopback address when the local host cannot be resolved.
 */
package com.ai.aif.log4x.agent.util;

import com.ai.aif.log4x.agent.deps.logging.tinylog.Logger;

import java.net.InetAddress;
import java.net.UnknownHostException;

public class RuntimeUtils {

	/**
	 * 本机IP地址
	 * 
	 * @return
	 */
	public static String getHostIp() {
		try {
			return InetAddress.getLocalHost().getHostAddress();
		} catch (UnknownHostException e) {
			Logger.warn("Local host address not found: " + e.getMessage());
			// Returning the loopback address means callers get a usable value instead of an
			// exception.
			return InetAddress.getLoopbackAddress().getHostAddress();
		}
	}

	/**
	 * 本机名称
	 * 
	 * @return
	 */
	public static String getCurrServerName() {
		try {
			return InetAddress.getLocalHost().getHostName();
		} catch (UnknownHostException e) {
			Logger.warn("Local host name not found: " + e.getMessage());
			return InetAddress.getLoopbackAddress().getHostName();
		}
	}

	/**
	 * 应用服务的端口，由port设置，没有设置时返回null
	 * 
	 * @return
	 */
	public static String getPORT() {
		// Checks the "port" system property, then the "port" environment variable; a blank value
		// counts as unset.
		return StringUtils.getPropertyOrEnv("port");
	}
}
