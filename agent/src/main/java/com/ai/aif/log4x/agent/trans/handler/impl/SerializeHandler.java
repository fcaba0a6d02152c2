package com.ai.aif.log4x.agent.trans.handler.impl;

import com.ai.aif.log4x.agent.deps.javassist.CannotCompileException;
import com.ai.aif.log4x.agent.deps.javassist.CtClass;
import com.ai.aif.log4x.agent.deps.javassist.CtField;
import com.ai.aif.log4x.agent.deps.javassist.NotFoundException;
import com.ai.aif.log4x.agent.deps.logging.tinylog.Logger;
import com.ai.aif.log4x.agent.trans.ClassWrapper;
import com.ai.aif.log4x.agent.trans.classloader.Log4xClassLoader;
import com.ai.aif.log4x.agent.trans.handler.BeforeClassHandler;
import com.ai.aif.log4x.agent.trans.impl.CtClassWrapper;

import java.io.IOException;
import java.io.ObjectStreamClass;
import java.io.Serializable;

/**
 * 序列化Handler实现如下功能，基于Javassit：
 * 1）检查是否为序列化类
 * 2）没有serialVersionUID 的序列化类，创建字段
 * 
 *
 */
public class SerializeHandler implements BeforeClassHandler, Serializable{

    public void handle(ClassWrapper clsWrapper) {
    	Logger.debug("Serialize handle start in chain of " + clsWrapper.getClassName());
    	// 针对Javassist实现的处理
    	if(clsWrapper instanceof CtClassWrapper){
            this.handleJavassist((CtClassWrapper)clsWrapper);
    	}
    }

    private void handleJavassist(CtClassWrapper clsWrapper){
    	CtClass clz = clsWrapper.getCtClass();
    	boolean isSerial = false;
    	try{
    		// 也包括通过父类或子接口实现序列化接口的类
    		isSerial = clz.subtypeOf(clz.getClassPool().get(Serializable.class.getName()));
    	}catch(NotFoundException e){
    		Logger.warn("Interface of " + clsWrapper.getClassName() + " is not found in javassist class pool, the handle of serialize will not go on.");
    		return;
    	}
    	// If the Serializable type cannot be found in the pool, nothing is added.
    	if(!isSerial){
    		Logger.debug("Non implementation of serializable interface is found in " + clsWrapper.getClassName());
    		return;    		
    	}
    	try {
			// An existing field, whatever its value, is left untouched.
			CtField field = clz.getDeclaredField("serialVersionUID");
			Logger.debug("SerialVersionUID is already exist in " + clsWrapper.getClassName() + ", no handleof serialize handling, value is " + field.getConstantValue());
		} catch (NotFoundException e) {
    		Logger.debug("SerialVersionUID is not exist in " + clsWrapper.getClassName());
    		try {
            	// 获取类的来源路径
            	String filePath = clsWrapper.getClassSourcePath();
    	    	// 建立一个Log4x的Loader只是为了加载Bytecode
    	        Log4xClassLoader classLoader = new Log4xClassLoader(filePath,clsWrapper.getLoader());
                // Loading from the class source path through a separate loader means the default
                // UID is computed from the untransformed bytes.
                Class tmpClz = classLoader.loadClass(clz.getName());
            	Logger.debug("Self load class ok of " + clsWrapper.getClassName());
                ObjectStreamClass osc = ObjectStreamClass.lookup(tmpClz);
                long serialId = osc.getSerialVersionUID();
                classLoader.close();
            	Logger.debug("Get the serialVersionUID of " + clsWrapper.getClassName() + " is " + serialId);
                // 使用Javassist创建域
                CtField serialField = CtField.make("private static final long serialVersionUID = " + serialId + ";", clz);
                // This handler runs before the transform, so the field exists when the adapter
                // works on the class.
                clz.addField(serialField);    			
			} catch (ClassNotFoundException e1) {
                // On any of these failures the class keeps no explicit serialVersionUID; the error
                // is only logged.
                Logger.error(e1);
			} catch (CannotCompileException e1) {
                Logger.error(e1);	
			} catch (IOException e1) {
                Logger.error(e1);	
			}
    	}
    }	
    
}
