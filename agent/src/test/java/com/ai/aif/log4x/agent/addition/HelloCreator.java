package com.ai.aif.log4x.agent.addition;

import com.ai.aif.log4x.agent.deps.javassist.CannotCompileException;
import com.ai.aif.log4x.agent.deps.javassist.CtClass;
import com.ai.aif.log4x.agent.deps.javassist.CtMethod;

/**
 * An addition creator for the tests: com.ai.aif.log4x.agent.addition.dynamic.Hello with greet().
 */
public class HelloCreator extends BaseAdditionClzCreator {

    @Override
    public String defineSimpleClassName() {
        return "Hello";
    }

    @Override
    public void enrichClass(CtClass ctClass) throws CannotCompileException {
        // greet() is static, so the test can invoke it with a null receiver.
        ctClass.addMethod(CtMethod.make("public static String greet() { return \"hello\"; }", ctClass));
    }
}
