/*
 * Base for classes created at runtime with Javassist. A subclass supplies a simple class name and
 * fills in the class body, and create then makes the class in a fixed package of the given
 * ClassPool and loads it with toClass. When the agent context asks for it, create also writes the
 * class file to the configured directory. setAgentContext has to be called before create reaches
 * that write step, since the context is read there without a null check.
 */
package com.ai.aif.log4x.agent.addition;

import com.ai.aif.log4x.agent.Log4xAgentContext;
import com.ai.aif.log4x.agent.deps.javassist.CannotCompileException;
import com.ai.aif.log4x.agent.deps.javassist.ClassPool;
import com.ai.aif.log4x.agent.deps.javassist.CtClass;
import com.ai.aif.log4x.agent.deps.logging.tinylog.Logger;

import java.io.IOException;

/**
 * 补充class基类
 */
public abstract class BaseAdditionClzCreator {

    protected static final String PACKAGE_PATH = "com.ai.aif.log4x.agent.addition.dynamic.";

    private Log4xAgentContext agentContext;

    /**
     * 获取动态创建class的简单类型名(不包含包路径)
     */
    public abstract String defineSimpleClassName();

    /**
     * 类完善
     */
    public abstract void enrichClass(CtClass ctClass) throws CannotCompileException;

    /**
     * 创建class
     *
     * @param classPool
     * @throws CannotCompileException
     */
    public void create(ClassPool classPool) throws CannotCompileException {

        String simpleClzName = defineSimpleClassName();
        // A dotted name is logged and nothing is created; a null name would throw here, but the
        // do-nothing subclass that returns null overrides create and never reaches this check.
        if (simpleClzName.contains(".")) {
            String errorMsg = "IllegalClassName [{" + simpleClzName + "}],just config simpleClassName,don't contains package path";
            Logger.error(errorMsg);
            return;
        }
        // E.g. "Foo" becomes "com.ai.aif.log4x.agent.addition.dynamic.Foo".
        String className = PACKAGE_PATH + simpleClzName;
        CtClass ctClass = classPool.makeClass(className);

        // The body must be complete before toClass, because toClass loads the class and Javassist
        // then freezes the CtClass against further changes.
        enrichClass(ctClass);
        ctClass.toClass();

        Logger.info("Success create class[{}]", className);
        // if need, save generated class to location
        if (this.agentContext.isNeedWriteClzFile()) {

            try {
                Logger.debug("Write byte code to directory " + this.agentContext.getWriteClassFileLocation());
                // Write failures are only logged; by this point the class is already loaded.
                ctClass.writeFile(this.agentContext.getWriteClassFileLocation());
            } catch (CannotCompileException e) {

                Logger.error(e, "Error: When write byte code file of " + className + " encounter compile error");
            } catch (IOException e) {

                Logger.error(e, "Error: When write byte code file of " + className + " encounter io error");
            }
        }
    }

    public Log4xAgentContext getAgentContext() {
        return agentContext;
    }

    public void setAgentContext(Log4xAgentContext agentContext) {
        this.agentContext = agentContext;
    }

    /**
     * A no-op creator: create does nothing, so its null simple name and empty enrichClass are
     * never used.
     */
    public static class DoNothingAdditionClzCreator extends BaseAdditionClzCreator {

        @Override
        public void enrichClass(CtClass ctClass) throws CannotCompileException {
        }

        @Override
        public String defineSimpleClassName() {
            return null;
        }

        @Override
        public void create(ClassPool classPool) {

        }
    }
}
