/*
 * Narrows the before hook to a one-argument form that ignores parameter names, so wrapped calls
 * always forward $$, and adds small helpers for generated code.
 */
package com.ai.aif.log4x.agent.trans.adapter.impl;

import com.ai.aif.log4x.agent.deps.javassist.CtMethod;

public abstract class AbsJavassistSwitchAdapter extends AbsJavassistParamAdapter {

    @Override
    public String addBeforeInvoke(CtMethod method, String[] newParamName) {
        return this.addBeforeInvoke(method);
    }

    @Override
    public abstract String[] getInjectedMethodHeaders();

    @Override
    public abstract String addInExceptionCatch(CtMethod method, String exceptionName, String varName);

    public abstract String addBeforeInvoke(CtMethod method);

    @Override
    public abstract String addAfterInvoke(CtMethod method, String retType, String retName);

    protected String getClassDotMethod(CtMethod method){
        return method.getDeclaringClass().getName() + "."+ method.getName();
    }

    protected String getClassAttrStr(String key,String defaultValue){
        if (hasClassAttribute(key)) {
            return getClassAttrString(key);
        }
        return defaultValue;
    }

    /**
     * msg is placed between quotes as is, so it must be valid inside a Java string literal.
     */
    protected String debug(String msg){
        return "com.ai.aif.log4x.logging.tinylog.Logger.debug(\""+msg+"\");";
    }
}
