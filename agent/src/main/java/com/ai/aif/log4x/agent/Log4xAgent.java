/*
 * Entry point for the -javaagent switch. premain rejects Java 1.5 and repeated starts. startAgent
 * then loads the agent JSON configuration, registers a Log4xTransformer with the Instrumentation
 * and marks the agent running. startRegister boots the boot services and registers a shutdown hook
 * that stops them. The static jar name and class loader are shared: getAgentJarUrl and
 * Log4xAgentContext's jar filter both read AGENT_JAR_FILE.
 */
package com.ai.aif.log4x.agent;

import com.ai.aif.log4x.agent.boot.BootServiceManager;
import com.ai.aif.log4x.agent.config.Log4xAgentConfig;
import com.ai.aif.log4x.agent.deps.logging.tinylog.Logger;

import java.io.IOException;
import java.lang.instrument.Instrumentation;
import java.net.URL;
import java.net.URLClassLoader;
import java.net.URLDecoder;
import java.util.jar.JarFile;
import java.util.zip.ZipEntry;

public class Log4xAgent {

	/**
	 * Default jar name; initAgentJarFile replaces it with the real file name, including its
	 * leading slash, when the agent is loaded from a .jar.
	 */
	public static String AGENT_JAR_FILE = "log4x-agent.jar";

	public static final String AGENT_CLASS_NAME = Log4xAgent.class.getName();
	public static final ClassLoader AGENT_CLASSLOADER = Log4xAgent.class.getClassLoader();

	/**
	 * running control.
	 * 
	 */
	private static volatile boolean isRunning = false;

	/**
	 * Agent Start Time
	 */
	private static long agentStartTime = 0L;

	/**
	 * premain.
	 * 
	 * @param agentArgs
	 * @param inst
	 */
	public static void premain(String agentArgs, Instrumentation inst) {
		String javaVersion = System.getProperty("java.version", "");
		if (javaVersion.startsWith("1.5")) {
			Logger.error("----------------------------------------------------------");
			Logger.error("This version of the log4x Agent does not support Java 1.5.");
			Logger.error("----------------------------------------------------------");
			return;
		}

		// make sure agents start only once each agent
		if (isRunning) {
			Logger.info(
					"Warn Log4x Agent is already running! Check if more than one -javaagent switch is used on the start script.");
			return;
		}

		// isRunning becomes true only if startAgent finishes without an exception, but
		// startRegister runs in either case.
		startAgent(agentArgs, inst);
		startRegister();
	}

	/**
	 * 系统服务注册及启动.
	 * 
	 */
	private static void startRegister() {

		try {
			BootServiceManager.INSTANCE.boot();
		} catch (Exception e) {
			Logger.error(e, "log4x agent boot failure.");
		}
		// The hook lets boot services shut down when the JVM exits, whether or not boot succeeded.
		Runtime.getRuntime().addShutdownHook(new Thread(new Runnable() {
			@Override
			public void run() {
				BootServiceManager.INSTANCE.shutdown();
			}
		}, "log4x agent service shutdown thread"));

	}

	/**
	 * start agent.
	 * 
	 * @param agentArgs
	 * @param inst
	 */
	private static void startAgent(String agentArgs, Instrumentation inst) {
		// 检查agentjar 包名
		initAgentJarFile();

		try {
			// Recorded before configuration loading so logStartupInfo measures config reading,
			// transformer init and registration together.
			agentStartTime = System.currentTimeMillis();

			Log4xAgentConfig defaultConfig = new Log4xAgentConfig("agent/log4x-agent.json");

			Log4xTransformer transformer = new Log4xTransformer(defaultConfig);
			transformer.init();
			inst.addTransformer(transformer);
			logStartupInfo();
			isRunning = true;
		} catch (Exception t) {
			Logger.error(t, "Error bootstrapping log4x agent:" + t);
		}

	}

	static void initAgentJarFile() {
		String jarPath = Log4xAgent.class.getProtectionDomain().getCodeSource().getLocation().getPath();
		jarPath = jarPath.replace("\\", "/");
		if (jarPath.endsWith(".jar")) {
			// Keeps the slash before the name, e.g. /opt/app/agent/log4x-agent-2.0.jar gives
			// /log4x-agent-2.0.jar; suffix matching in getAgentJarUrl still works with it.
			AGENT_JAR_FILE = jarPath.substring(jarPath.lastIndexOf("/"));
			System.out.println("InitAgentJarFile,not use defaultFileName,now jarFile is " + AGENT_JAR_FILE);
		}
	}

	/**
	 * Agent启动时间
	 * 
	 * @return
	 */
	public static long getAgentStartTime() {
		return agentStartTime;
	}

	private static void appendJarToSystemClassLoaderSearch(Instrumentation inst) {
		// append the agent jar file to the system class loader search path
		URL jarUrl = getAgentJarUrl();
		final JarFile jarFile = getAgentJarFile(jarUrl);
		if (jarFile != null) {
			inst.appendToSystemClassLoaderSearch(jarFile);
		}
	}

	/**
	 * 获取jar文件
	 * 
	 * @param jarUrl
	 *            jar包URL
	 * @return
	 */
	private static JarFile getAgentJarFile(final URL jarUrl) {
		if (jarUrl == null) {
			return null;
		}
		try {
			// Escaping + first keeps URLDecoder from turning a literal plus in the path into a
			// space, while %20 and other escapes are still decoded.
			return new JarFile(URLDecoder.decode(jarUrl.getFile().replace("+", "%2B"), "UTF-8"));
		} catch (final IOException e) {
			return null;
		}
	}

	/**
	 * 获取该Jar包的URL
	 * 
	 * @return
	 */
	public static URL getAgentJarUrl() {
		URL[] urlArray;
		// Only a URLClassLoader exposes its URLs; with any other loader the method returns null.
		if (AGENT_CLASSLOADER instanceof URLClassLoader) {
			urlArray = ((URLClassLoader) AGENT_CLASSLOADER).getURLs();
			for (URL url : urlArray) {
				/* check Jarname */
				if (url.getFile().endsWith(AGENT_JAR_FILE)) {
					return url;
				}
				// 检查Agent类的文件是否存在
				final String agentClassName = AGENT_CLASS_NAME.replace('.', '/') + ".class";
				JarFile jarFile = null;
				try {
					jarFile = new JarFile(url.getFile());
					final ZipEntry zipEntry = jarFile.getEntry(agentClassName);
					if (zipEntry != null) {
						return url;
					}
				} catch (final IOException ignore) {
					// ignore and continue
				} finally {
					try {
						if (jarFile != null) {
							jarFile.close();
						}
					} catch (final IOException ignore) {
					}
				}
			}
		}
		return null;
	}

	/**
	 * Log initialization information.
	 */
	private static void logStartupInfo() {
		// Elapsed milliseconds since startAgent set agentStartTime.
		final long agentStartupTime = System.currentTimeMillis() - getAgentStartTime();
		Logger.info("Log4x Agent startup and set transformer complete in " + agentStartupTime + "ms");

	}

	/**
	 * 获取ClassLoader
	 * 
	 * @return
	 */
	public static ClassLoader getClassLoader() {
		return AGENT_CLASSLOADER;
	}

}
