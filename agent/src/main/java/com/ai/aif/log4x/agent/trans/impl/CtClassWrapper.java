/*
 * Wraps one class under transformation as a Javassist CtClass parsed from the raw class bytes. It
 * lets a Javassist adapter rewrite the class, optionally dumps it to disk, and returns the
 * rewritten bytecode. The expected order is construction, accept, toByteCode, then removeClass to
 * detach the CtClass from the pool. If parsing fails, clz stays null: accept skips the adapter,
 * toByteCode returns null and removeClass does nothing. getClassSourcePath builds the class's
 * origin as either a file path or a jar path followed by "!" and the entry path.
 */
package com.ai.aif.log4x.agent.trans.impl;

import com.ai.aif.log4x.agent.Log4xAgentContext;
import com.ai.aif.log4x.agent.deps.javassist.CannotCompileException;
import com.ai.aif.log4x.agent.deps.javassist.ClassPool;
import com.ai.aif.log4x.agent.deps.javassist.CtClass;
import com.ai.aif.log4x.agent.deps.javassist.NotFoundException;
import com.ai.aif.log4x.agent.deps.logging.tinylog.Logger;
import com.ai.aif.log4x.agent.trans.ClassWrapper;
import com.ai.aif.log4x.agent.trans.adapter.JavassistAdapter;
import com.ai.aif.log4x.agent.trans.adapter.TransformAdapter;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.security.CodeSource;
import java.security.ProtectionDomain;

/**
 * 基于Java 字节码修改框架 javassist的Transform方式<br/>
 * 
 */
public class CtClassWrapper extends ClassWrapper {
    /**
     * 使用Javassist修改类的类池<br/>
     */
    private ClassPool clzPool = new ClassPool();
    /**
     * Javassist框架中类定义对应的对象<br/>
     */
    private CtClass clz;
    /**
     * 定义Javassist框架中类修改行为的Adapter<br/>
     */
    private JavassistAdapter adapter;

    public CtClassWrapper(ClassPool clzPool, ClassLoader loader,
            String className, Class<?> classBeingRedefined,
            ProtectionDomain protectionDomain, byte[] classfileBuffer,
            Log4xAgentContext ctx) {
        super(loader, className, classBeingRedefined, protectionDomain,
                classfileBuffer, ctx);
        // The caller's pool replaces the fresh one from the field initializer.
        this.clzPool = clzPool;
        try {
            if (clz == null) {
                // makeClass parses the bytes and registers the class in the pool; an IO failure is
                // only logged and leaves clz null.
                clz = clzPool.makeClass(new ByteArrayInputStream(
                        this.rawClassBytes()));
            }
        } catch (IOException e) {
            Logger.error(e, "Error: When create javassist class " + this.getClassName() + " encounter io error");
        }
    }

    /**
     * 转换为Byte Code，结束ClassFileTransform的接口<br>
     * 函数时离开Adapter修改后，最后使用的<br>
     */
    public byte[] toByteCode() {
        if (clz == null) {
            return null;
        }
        try {
            byte[] rst = clz.toBytecode();
            // toBytecode freezes the CtClass; defrost lets the same CtClass be modified and
            // converted again. Conversion errors are logged and give null.
            clz.defrost();
            return rst;
        } catch (IOException e) {
            Logger.error(e, "Error: When transform class " + clz.getName() + " encounter io error");
        } catch (CannotCompileException e) {
            Logger.error(e, "Error: When transform class " + clz.getName() + " encounter compile error");
        }
        return null;
    }

    /**
     * 使用Adapter 修改javassist类 中配置的拦截操作都是为了符合面向对象<br/>
     * 计算操作应该在对象中完成，Adapter只是该行为的使用者<br/>
     */
    public void accept(TransformAdapter t) throws Exception {
        // A non-Javassist adapter does not replace the stored one, so an adapter kept from an
        // earlier accept call would be applied again.
        if (t instanceof JavassistAdapter) {
            adapter = (JavassistAdapter) t;
        }
        if (adapter == null || clz == null) {
            Logger.debug("Null of Adapter " + adapter + " or null of CtClass" + clz);
        } else {
            Logger.debug("Javassist make class OK, and start to transform byte code.");
            adapter.accept(clz);
        }
        // 该段代码在Transform之后进行
        if(context.isNeedWriteClzFile() && clz != null){
            try {
            	Logger.debug("Write byte code to directory " + context.getWriteClassFileLocation());
				clz.writeFile(context.getWriteClassFileLocation());
			} catch (CannotCompileException e) {
                Logger.error(e, "Error: When write byte code file of " + this.getClassName() + " encounter compile error");
			} catch (IOException e) {
                Logger.error(e, "Error: When write byte code file of " + this.getClassName() + " encounter io error");
			}
            clz.defrost();
        }
    }

    /**
     * 从类池中移除防止占用空间之用
     */
    @Override
    public void removeClass() {
        if (clz != null) {
        	Logger.debug("Remove cache CtClass " + clz.toString() + " in ClassPool ");
            // detach removes the CtClass from the pool, so a later pool lookup of that name must
            // read the class again.
            clz.detach();
        }
    }

    /**
     * 获取CtClass对象作为再次转换的参考
     */
    public CtClass getCtClass() {
        return clz;
    }

    public String getClassSourcePath() throws ClassNotFoundException{
        String filePath = null;
        if(protectDomain != null){
        	CodeSource cs = protectDomain.getCodeSource();
        	if(cs != null){
        		filePath = cs.getLocation().getPath();
        	}
        }
        // Without a code source, the pool's URL for the class already names the class file. A
        // directory location such as /app/classes/ gets com/x/A.class appended. A location ending
        // in jar, such as /lib/a.jar, gives /lib/a.jar!com/x/A.class.
        if(filePath == null){
        	// 没有CodeSource时使用Javassist中类的位置
        	try {
				filePath = clz.getURL().getPath();
			} catch (NotFoundException e) {
				throw new ClassNotFoundException(clz.getName());
			}
        }else if(!filePath.endsWith("jar")){
        	// 当不是JAR包的时候加上Class的路径 
        	filePath = filePath + clz.getName().replace(".", "/") + ".class";
        }else{
        	// 当是JAR包的时候加上JAR内Class的路径 
        	filePath = filePath + "!" + clz.getName().replace(".", "/") + ".class";
        }
    	Logger.debug("Load code source file location: " + filePath);
        return filePath;    	
    }
    
}
