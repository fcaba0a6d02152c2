/*
 * Generates the Java source text that the base adapter injects into a traced method. Before the
 * call, the code fetches the current trace, sets its call type and service name, and starts it; in
 * the exception catch, it finishes the trace with CALL_FLAG.
 */
package com.ai.aif.log4x.agent.trans.adapter.impl;

import com.ai.aif.log4x.agent.deps.javassist.CtMethod;
import com.ai.aif.log4x.agent.trans.adapter.AbstractJavassistAdapter;
import com.ai.aif.log4x.agent.util.WrappedStringBuilder;

/**
    默认的Adapter，跟踪配置的方法，可以设置的属性值：<br/>
    <ul>
    <li>callType: 调用类型，默认 INVOKE。</li>
    </ul>
 */
public class BaseJavassistAdapter extends AbstractJavassistAdapter {

    @Override
    protected String[] getInjectedMethodHeaders() {
        // No extra method headers are needed for this adapter.
        return new String[] {};
    }

    @Override
    protected String addBeforeInvoke(CtMethod method) {
        WrappedStringBuilder buf = new WrappedStringBuilder();
        buf.appendln("com.ai.aif.log4x.message.format.Trace trace = com.ai.aif.log4x.Log4xManager.client().getTrace();");
        // The call type comes from the class attribute and defaults to INVOKE; it is placed inside
        // a string literal in the generated code.
        buf.appendln("trace.setCallType(\"" + this.getClassAttrStr(ATTR_CALL_TYPE, "INVOKE") + "\");");
        buf.appendln(serviceNameSetting("trace", method));
        buf.appendln("com.ai.aif.log4x.Log4xManager.client().startTrace(trace);");
        return buf.toString();
    }

    @Override
    protected String addInExceptionCatch(CtMethod method, String exceptionName, String varName) {
        WrappedStringBuilder buf = new WrappedStringBuilder();
        buf.appendln("  com.ai.aif.log4x.Log4xManager.client().finishTrace(" + CALL_FLAG + ");");
        return buf.toString();
    }
}
