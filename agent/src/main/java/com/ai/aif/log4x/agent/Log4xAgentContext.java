/*
 * Holds the agent's runtime setup. It resolves the directory containing the agent jar, merges an
 * optional log4x-agent.json from there into the shared static configuration, configures logging,
 * builds the ClassWrapperFactory and maps each configured class name to a TransformAdapter
 * instance. The transformer then asks it whether a class is instrumented, which adapter to use and
 * which wrapper to build. It also reads byte-code output, preload order and classpath settings
 * from the same configuration. Constructor steps run in dependency order, since logging and the
 * factory read properties that the custom file may set.
 */
package com.ai.aif.log4x.agent;

import com.ai.aif.log4x.agent.addition.BaseAdditionClzCreator;
import com.ai.aif.log4x.agent.config.Log4xAgentConfig;
import com.ai.aif.log4x.agent.deps.javassist.custom.JavassistPreLoader;
import com.ai.aif.log4x.agent.deps.logging.tinylog.Configurator;
import com.ai.aif.log4x.agent.deps.logging.tinylog.Level;
import com.ai.aif.log4x.agent.deps.logging.tinylog.Logger;
import com.ai.aif.log4x.agent.deps.logging.tinylog.labelers.TimestampLabeler;
import com.ai.aif.log4x.agent.deps.logging.tinylog.policies.Policy;
import com.ai.aif.log4x.agent.deps.logging.tinylog.policies.SizePolicy;
import com.ai.aif.log4x.agent.deps.logging.tinylog.policies.StartupPolicy;
import com.ai.aif.log4x.agent.deps.logging.tinylog.writers.ConsoleWriter;
import com.ai.aif.log4x.agent.deps.logging.tinylog.writers.RollingFileWriter;
import com.ai.aif.log4x.agent.trans.ClassWrapper;
import com.ai.aif.log4x.agent.trans.TransformClassInfo;
import com.ai.aif.log4x.agent.trans.TransformMethodInfo;
import com.ai.aif.log4x.agent.trans.adapter.TransformAdapter;
import com.ai.aif.log4x.agent.trans.adapter.impl.BaseJavassistAdapter;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FilenameFilter;
import java.io.UnsupportedEncodingException;
import java.lang.instrument.ClassFileTransformer;
import java.net.URL;
import java.net.URLClassLoader;
import java.net.URLDecoder;
import java.security.ProtectionDomain;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class Log4xAgentContext {

	public static final String INSTRUMENT_JAVASSIST = "javassist";
	public static final String INSTRUMENT_ASM = "asm";

	/**
	 * 默认的配置文件名称
	 */
	public static final String DEFAULT_CONFIG_NAME = "log4x-agent.json";
	public static final String DEFAULT_ADAPTER_PACKAGE = "com.ai.aif.log4x.agent.trans.adapter.impl.";
	public static final String ADDITION_PACKAGE = "com.ai.aif.log4x.agent.addition.";

	private boolean isOldVersion = false;

	/**
	 * Agent环境上下文对应的配置文件
	 */
	private static Log4xAgentConfig config;

	/**
	 * 用于系统设置的私有 ClassFileTransformer.
	 */
	private ClassFileTransformer transformer;

	private ClassWrapperFactory factory;

	/**
	 * ClassName -> TransformAdapter
	 */
	private Map<String, TransformAdapter> adapterMap = new HashMap<String, TransformAdapter>();

	/**
	 * Source const for agent context.
	 */
	private String agentContextPath;

	/**
	 * Pairs of class name and adapter class name.
	 * 
	 * @deprecated
	 */
	@Deprecated
	private final String[] classNames = new String[] {};

	/**
	 * Loader over the extra jars next to the agent jar; null when they could not be listed, in
	 * which case adapters and creators load through Class.forName.
	 */
	private URLClassLoader agentLoader;

	public Log4xAgentContext(Log4xAgentConfig config) {
		Log4xAgentContext.config = config;
		if (Log4xAgentContext.config == null) {
			Log4xAgentContext.config = new Log4xAgentConfig();
		}
		// e.g. /opt/agent/log4x-agent.jar becomes /opt/agent after decoding and trimming the file
		// name.
		String jarPath = Log4xAgentContext.class.getProtectionDomain().getCodeSource().getLocation().getPath();
		jarPath = jarPath.replace("\\", "/");
		try {
			// 路径中的空格和非ASCII字符在URL中是转义的
			jarPath = URLDecoder.decode(jarPath.replace("+", "%2B"), "UTF-8");
		} catch (UnsupportedEncodingException ignore) {
			// UTF-8 is always supported
		}
		if (jarPath.endsWith(".jar") || jarPath.endsWith(".class")) {
			jarPath = jarPath.substring(0, jarPath.lastIndexOf("/"));
		}

		Logger.info("Agent path: {}", jarPath);
		this.agentContextPath = jarPath;

		// Must precede initialLogging and the factory, which read logger, classpath and
		// wrapper-type properties that the custom file may set.
		loadCustomConfig();

		this.initialLogging();

		this.factory = new ClassWrapperFactory(this);

		this.initAdapter();
	}

	public static Log4xAgentConfig getAgentConfig() {
		return Log4xAgentContext.config;
	}

	/**
	 * A missing class is logged and replaced by DoNothingAdditionClzCreator rather than raising
	 * ClassNotFoundException to the caller.
	 */
	public Class loadAdditionCreatorClass(String additionCreatorClz) {
		try {
			Class clz = null;
			if (this.agentLoader != null) {
				clz = this.agentLoader.loadClass(additionCreatorClz);
			} else {
				clz = Class.forName(additionCreatorClz);
			}
			return clz;
		} catch (ClassNotFoundException e) {
			Logger.error(
					"The  " + additionCreatorClz + " not found,use DoNothingAdditionClzCreator instead.");
			return BaseAdditionClzCreator.DoNothingAdditionClzCreator.class;
		}
	}

	private void loadCustomAdapterJar() {
		if (this.agentContextPath == null) {
			return;
		}
		try {
			File contx = new File(this.agentContextPath);
			// Takes every .jar in the agent directory whose name differs from AGENT_JAR_FILE.
			// listFiles returns null if the path is not a directory; the resulting exception is
			// logged, leaving agentLoader null.
			File[] jars = contx.listFiles(new FilenameFilter() {
				@Override
				public boolean accept(File dir, String name) {
					return !Log4xAgent.AGENT_JAR_FILE.equalsIgnoreCase(name) && name.endsWith(".jar");
				}
			});
			URL[] urls = new URL[jars.length];
			for (int i = 0; i < jars.length; i++) {
				urls[i] = jars[i].toURI().toURL();
			}
			// Parented to this class's loader so adapters in those jars can see agent types.
			this.agentLoader = new URLClassLoader(urls, Log4xAgentContext.class.getClassLoader());
		} catch (Exception e) {
			Logger.error(e, "Read customer jar file in " + this.agentContextPath);
		}
	}

	private void loadCustomConfig() {
		if (this.agentContextPath == null) {
			return;
		}
		try {
			// A missing file is normal and only logged at info level; other read errors are logged
			// and construction continues.
			Log4xAgentContext.config.loadResourceFile(this.agentContextPath + File.separator + DEFAULT_CONFIG_NAME);
		} catch (FileNotFoundException e) {
			Logger.info("Not found customer config files");
		} catch (Exception e) {
			Logger.error(e, "Error read customer config files in " + this.agentContextPath);
		}
	}

	private void initialLogging() {
		String filePath = Log4xAgentContext.config.getProperty("log4x.agent.logger.file");

		Configurator configurator = Configurator.currentConfig();
		Level level = null;
		String levelStr = Log4xAgentContext.config.getProperty("log4x.agent.logger.level", "INFO");
		// Matching ignores case; an unknown value such as trace falls back to INFO.
		if ("info".equalsIgnoreCase(levelStr)) {
			level = Level.INFO;
		} else if ("error".equalsIgnoreCase(levelStr)) {
			level = Level.ERROR;
		} else if ("debug".equalsIgnoreCase(levelStr)) {
			level = Level.DEBUG;
		} else if ("warn".equalsIgnoreCase(levelStr)) {
			level = Level.WARNING;
		} else {
			level = Level.INFO;
		}

		// Console output is always configured; the file writer is added only when
		// log4x.agent.logger.file is non-empty.
		configurator.writer(new ConsoleWriter(), level);

		if (filePath != null && filePath.length() != 0) {

			long size = 0;

			try {
				// A missing or non-numeric size, e.g. null or 10K, makes Integer.valueOf throw
				// NumberFormatException, so the size defaults to 10240 bytes.
				size = Integer
						.valueOf(Log4xAgentContext.config.getProperty("log4x.agent.logger.file.size")).intValue();
			} catch (NumberFormatException e) {
				Logger.info("Setting log file size not available, set default size of 10K");
				size = 10240;
			}

			// Rolls at every start and whenever the file exceeds the size, keeping up to 10
			// timestamp-labelled backups.
			configurator.addWriter(new RollingFileWriter(filePath, 10, new TimestampLabeler(),
					new Policy[] { new StartupPolicy(), new SizePolicy(size) }), level);

		}
		// None of the writers above take effect until activate applies them.
		configurator.activate();
	}

	/**
	 * Returns true when TransformInfo cannot be loaded through this class's loader, which the log
	 * reports as version 2.
	 */
	public boolean checkVersion2() {
		try {
			Class.forName("com.ai.aif.log4x.agent.trans.TransformInfo");
			return false;
		} catch (ClassNotFoundException e) {
			// ignore
		}
		Logger.info("Not Found TransformInfo，log4x is version2");
		return true;
	}

	/**
	 * 解析类型及适配关系
	 */
	private void initAdapter() {
		// classNames is read as pairs: an even index holds the target class name and the next
		// index holds its adapter class.
		for (int i = 0; i * 2 + 1 < this.classNames.length; i++) {
			String name = this.classNames[i * 2];
			String adapterClz = this.classNames[i * 2 + 1];
			try {
				Class clz = Class.forName(adapterClz);
				TransformAdapter adapter = (TransformAdapter) clz.newInstance();
				adapterMap.put(name, adapter);
			} catch (Exception e) {
				Logger.error(e, "Error Load adapter when load " + adapterClz);
			}
		}

		// Custom jars must be on agentLoader before the configured adapters are resolved below.
		this.loadCustomAdapterJar();
		// The tag from log4x.agent.transform.tag selects the list; entries without a class name or
		// not marked for transform are skipped.
		List<TransformClassInfo> clzList = config
				.getTransformClassList(config.getProperty("log4x.agent.transform.tag", ""));
		TransformAdapter adapter = null;
		for (TransformClassInfo clzInfo : clzList) {
			if (clzInfo.getClassName() == null || clzInfo.getClassName().length() == 0 || !clzInfo.isNeedTrans()) {
				continue;
			}
			String adapterClz = clzInfo.getAdapterClass();
			// Names without a package are resolved inside DEFAULT_ADAPTER_PACKAGE, under the
			// entry's tag if it has one. Class com.x.Foo with no adapter and tag spring gives
			// com.ai.aif.log4x.agent.trans.adapter.impl.spring.FooAdapter; adapter MyAdapter with
			// no tag gives com.ai.aif.log4x.agent.trans.adapter.impl.MyAdapter.
			if (adapterClz == null || adapterClz.length() == 0 || "default".equalsIgnoreCase(adapterClz)
					|| !adapterClz.contains(".")) {
				String classSimpleName = clzInfo.getClassName()
						.substring(clzInfo.getClassName().lastIndexOf(".") + 1);
				if (adapterClz != null && adapterClz.length() != 0) {
					classSimpleName = adapterClz;
				} else {
					classSimpleName = classSimpleName.trim() + "Adapter";
				}
				StringBuilder builder = new StringBuilder();
				builder.append(Log4xAgentContext.DEFAULT_ADAPTER_PACKAGE);
				if (clzInfo.getTag() != null && clzInfo.getTag().length() > 0) {
					builder.append(clzInfo.getTag());
					if (!clzInfo.getTag().endsWith(".")) {
						builder.append(".");
					}
					builder.append(classSimpleName);
				} else {
					builder.append(classSimpleName);
				}
				adapterClz = builder.toString();
			}
			try {
				// An unresolved name falls back to BaseJavassistAdapter. An adapter that fails to
				// instantiate is logged, and its class stays out of adapterMap, so that class is
				// not instrumented.
				Class clz = this.loadAdapterClass(adapterClz);
				adapter = (TransformAdapter) clz.newInstance();
				// A null method header stands for class-level attributes.
				if (clzInfo.hasAttributes(null)) {
					appendAttrs(adapter, null, clzInfo.getAttributes());
				}
				List<TransformMethodInfo> methods = clzInfo.getMethods();
				if (methods != null) {
					List<TransformMethodInfo> methodHeaders = new ArrayList<TransformMethodInfo>();
					for (TransformMethodInfo method : methods) {
						// Only methods with a header and marked for transform are injected; their
						// attributes are attached per header.
						if (method.getMethodHeader() == null || !(method.isNeedtrans())) {
							continue;
						}
						methodHeaders.add(method);
						if (clzInfo.hasAttributes(method.getMethodHeader())) {
							appendAttrs(adapter, method.getMethodHeader(), method.getAttributes());
						}
					}
					adapter.setMethodHeaderToInject(methodHeaders);
				}
				// A later entry for the same class name replaces an earlier adapter.
				adapterMap.put(clzInfo.getClassName(), adapter);
			} catch (Exception e) {
				Logger.error(e, "Error Load adapter when load " + adapterClz);
			}
		}
	}

	private void appendAttrs(TransformAdapter adapter, String method, Map<String, Object> attrs) {
		if (attrs == null) {
			return;
		}
		for (Map.Entry<String, Object> entry : attrs.entrySet()) {
			// Entries with null keys are skipped; null values are passed through.
			if (entry.getKey() != null) {
				adapter.setAttribute(method, entry.getKey(), entry.getValue());
			}
		}
	}

	private Class loadAdapterClass(String adapterClz) {
		Class clz = null;
		try {
			if (this.agentLoader != null) {
				clz = this.agentLoader.loadClass(adapterClz);
			} else {
				clz = Class.forName(adapterClz);
			}
		} catch (ClassNotFoundException e) {
			Logger.warn("The adapter of " + adapterClz + " not found, use default instead.");
			clz = BaseJavassistAdapter.class;
		}
		return clz;
	}

	/**
	 * Field initializers run before the constructor body, so the preloader receives this context
	 * before the constructor has set the factory.
	 */
	private JavassistPreLoader preLoader = new JavassistPreLoader(this);

	public void preload() {
		preload(null);
	}

	/**
	 * Addition classes are created in the pool before ordered preloading. For any type other than
	 * javassist nothing happens; preload() passes a null loader.
	 */
	public void preload(ClassLoader loader) {
		if (loadInstrumentType().equalsIgnoreCase(INSTRUMENT_JAVASSIST)) {
			this.preLoader.preCreateAdditionClz(loader, this.factory.getClassPool());
			this.preLoader.preloadInOrderJavassist(loader, this.factory.getClassPool());
		}
	}

	/**
	 * 获取对应的Wrapper
	 * 
	 * @param loader
	 * @param className
	 * @param classBeingRedefined
	 * @param protectionDomain
	 * @param classfileBuffer
	 * @return
	 */
	public ClassWrapper getWrapper(ClassLoader loader, String className, Class<?> classBeingRedefined,
			ProtectionDomain protectionDomain, byte[] classfileBuffer) {
		return this.factory.getWrapper(loader, className, classBeingRedefined, protectionDomain, classfileBuffer, this);
	}

	/**
	 * 根据Class读取出对应的TransformAdapter
	 * 
	 * @param className
	 * @return
	 */
	public TransformAdapter getAdapter(String className) {
		// Unknown classes get a fresh BaseJavassistAdapter that is not stored, so each such call
		// builds a new one.
		if (this.adapterMap.containsKey(className)) {
			return this.adapterMap.get(className);
		}
		Logger.warn("Warn Adapter is not found in context of " + className);
		return new BaseJavassistAdapter();
	}

	/**
	 * 判断该类是否是需要类处理的
	 * 
	 * @param className
	 * @return 返回true，该类需要处理
	 */
	public boolean isInstrumentClaz(String className) {
		return adapterMap.containsKey(className);
	}

	/**
	 * 是否需要写入字节码
	 * 
	 * @return 返回true，表示需要写入
	 */
	public boolean isNeedWriteClzFile() {
		// Only the value true, ignoring case and surrounding spaces, enables writing; the default
		// is false.
		String need = Log4xAgentContext.config.getProperty("log4x.agent.write.bytecode", "false");

		return "true".equalsIgnoreCase(need.trim());
	}

	/**
	 * 返回二进制字节文件的输出地址
	 * 
	 * @return 地址字符串
	 */
	public String getWriteClassFileLocation() {
		String directory = Log4xAgentContext.config.getProperty("log4x.agent.write.directory");
		// When writing is on but no directory is set, agent-classes under the agent directory is
		// chosen and stored back into the config, so later calls return it without the warning.
		// With writing off and no directory, the result is null.
		if (isNeedWriteClzFile() && (directory == null || directory.isEmpty())) {
			Logger.warn("Byte file directory is not found, path " + this.agentContextPath
					+ " will be used. Directory can be set by log4x.agent.write.directory");
			directory = this.agentContextPath + File.separator + "agent-classes";
			Log4xAgentContext.config.setProperty("log4x.agent.write.directory", directory);
		}
		return directory == null ? null : directory.trim();
	}

	/**
	 * 读取字节码处理方式，默认 javassist
	 * 
	 * @return
	 */
	public String loadInstrumentType() {
		return Log4xAgentContext.config.getProperty("log4x.agent.wrapper.type", "javassist").trim();
	}

	public List<String> orderTransformClasses() {
		List<String> rstList = new ArrayList<String>();
		int i = 1;
		String clsName = null;
		// Reads log4x.javassist.load.order.1, .2 and so on until the first missing or empty key:
		// with 1, 2 and 4 set, only the first two are returned.
		while ((clsName = Log4xAgentContext.config.getProperty("log4x.javassist.load.order." + (i++), "")) != null
				&& clsName.length() > 0) {
			rstList.add(clsName.trim());
		}
		return rstList;
	}

	/**
	 * The classpath needed for load class from disk
	 * 
	 * @return
	 */
	public String[] classpaths() {
		String paths = Log4xAgentContext.config.getProperty("log4x.javassist.classpath", "");
		if (paths == null || paths.length() == 0) {
			return new String[] {};
		}
		// Entries are split on semicolons, e.g. a.jar;b.jar gives two paths that
		// ClassWrapperFactory inserts into its pool; an empty setting gives an empty array.
		return paths.trim().split(";");
	}

	public void setTransformer(ClassFileTransformer transformer) {
		this.transformer = transformer;
	}

	public Log4xAgentConfig getConfig() {
		return Log4xAgentContext.config;
	}

	public ClassWrapperFactory getFactory() {
		return this.factory;
	}

	public ClassFileTransformer getTransform() {
		return this.transformer;
	}
}
