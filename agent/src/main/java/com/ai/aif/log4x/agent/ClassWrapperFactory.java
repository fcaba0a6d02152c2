/*
 * Builds class wrappers for the transformer around one shared Javassist ClassPool. The constructor
 * seeds the pool with the system path and each configured classpath entry, logging entries that
 * fail, then reads the instrument type once. Each getWrapper call adds the calling loader's path
 * to the pool and returns a CtClassWrapper, or null when the type is not javassist.
 */
package com.ai.aif.log4x.agent;

import com.ai.aif.log4x.agent.deps.javassist.ClassPool;
import com.ai.aif.log4x.agent.deps.javassist.LoaderClassPath;
import com.ai.aif.log4x.agent.deps.javassist.NotFoundException;
import com.ai.aif.log4x.agent.deps.logging.tinylog.Logger;
import com.ai.aif.log4x.agent.trans.ClassWrapper;
import com.ai.aif.log4x.agent.trans.impl.CtClassWrapper;

import java.security.ProtectionDomain;

public class ClassWrapperFactory {

	private Log4xAgentContext ctx;
	/**
	 * 进行Class 组装分析的方式，1 表示 javassist，其他值不生成 Wrapper
	 */
	private int wrapperType = 0;
	private ClassPool clzPool = new ClassPool();
	
	public ClassWrapperFactory(Log4xAgentContext context) {
		this.clzPool.appendSystemPath();
		String cps[] = context.classpaths();
		for(String path : cps) {
			try {
				this.clzPool.insertClassPath(path);
				Logger.info("Load classpath into pool: " + path);
			} catch (NotFoundException e) {
				Logger.error(e,"Load classpath into pool: " + path);
			}
		}
		this.ctx = context;
		// Runs after ctx is assigned because it reads the instrument type through it.
		this.loadClassWrapperCfg();
	}
	
	private void loadClassWrapperCfg() {
		if(ctx.loadInstrumentType().equalsIgnoreCase(Log4xAgentContext.INSTRUMENT_JAVASSIST)){
			this.wrapperType = 1;
		} 
		
	}
	
	public ClassWrapper getWrapper(ClassLoader loader, String className, Class<?>classBeingRedefined,
			ProtectionDomain protectionDomain, byte[] classfileBuffer, Log4xAgentContext context) {
		
		if(this.wrapperType == 1) {
			// The loader's path is added on each call so classes visible only to that loader can
			// be resolved through the shared pool.
			clzPool.appendClassPath(new LoaderClassPath(loader));
			return new CtClassWrapper(clzPool, loader, className, classBeingRedefined, protectionDomain, classfileBuffer, context);
		} 
		return null;
	}
	
	public ClassPool getClassPool() {
		return this.clzPool;
	}

}
