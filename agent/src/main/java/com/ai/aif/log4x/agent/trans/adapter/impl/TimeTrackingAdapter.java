/*
 * Builds Javassist source fragments that time an instrumented method and report a trace only when
 * the call is slow. The before-fragment declares the locals startTime, threshold and trace. The
 * after-return and exception fragments both read those names, so they only compile when placed in
 * the same scope as the before-fragment. Reporting itself comes from the base adapter's fragments,
 * nested inside the elapsed-time check.
 */
package com.ai.aif.log4x.agent.trans.adapter.impl;

import com.ai.aif.log4x.agent.deps.javassist.CtMethod;
import com.ai.aif.log4x.agent.util.WrappedStringBuilder;

/**
    执行时长跟踪的Adapter可以设置的属性值：<br/>
    <ul>
    <li>threshold: 想要跟踪的执行时间阈值。</li>
    </ul>
    @see com.ai.aif.log4x.agent.trans.adapter.impl.BaseJavassistAdapter
 */
public class TimeTrackingAdapter extends BaseJavassistAdapter{
    
    @Override
    public String addBeforeInvoke(CtMethod method){
           WrappedStringBuilder buf = new WrappedStringBuilder();
           buf.appendln("long startTime = com.ai.aif.log4x.common.datetime.SysDate.currentTime();");
           // The threshold defaults to 50 when the class attribute is unset, and it is baked into
           // the generated code as a literal; a setting of 200 emits "long threshold = 200;".
           buf.appendln("long threshold = " + this.getClassAttrInteger("threshold", 50) + ";");
           // The trace is fetched and filled in before the call but started only afterwards, so a
           // fast call never reaches startTrace.
           buf.appendln("com.ai.aif.log4x.message.format.Trace trace = com.ai.aif.log4x.Log4xManager.client().getTrace();");
           buf.appendln("trace.setCallType(\"" + this.getClassAttrStr(ATTR_CALL_TYPE,"INVOKE") + "\");");
           buf.appendln(serviceNameSetting("trace",method));
           return buf.toString();         
    }
    @Override
    public String addAfterInvoke(CtMethod method,String retType,String retName){
           WrappedStringBuilder buf = new WrappedStringBuilder();
           buf.appendln("  long elapsedTime = com.ai.aif.log4x.common.datetime.SysDate.currentTime() - startTime;");
           // With threshold 50, a call taking 49 emits nothing. A call taking 50 or more starts
           // the trace, sets its start to the recorded startTime and runs the base adapter's
           // after-return code.
           buf.appendln("  if (elapsedTime >= threshold) {");
           buf.appendln("    com.ai.aif.log4x.Log4xManager.client().startTrace(trace);");       
           buf.appendln("    trace.setStartTime(startTime);");
           buf.appendln("  " + super.addAfterInvoke(method,retType,retName));
           buf.appendln("  }");
           return buf.toString();         
    }
    @Override
    protected String addInExceptionCatch(CtMethod method,String exName,String vName){
           WrappedStringBuilder buf = new WrappedStringBuilder();
           buf.appendln("  long elapsedTime = com.ai.aif.log4x.common.datetime.SysDate.currentTime() - startTime;");
           buf.appendln("  if (elapsedTime >= threshold) {");
           buf.appendln("    com.ai.aif.log4x.Log4xManager.client().startTrace(trace);");       
           buf.appendln("    trace.setStartTime(startTime);");
           // The same gate applies on the exception path, so a fast call that fails is not
           // reported either.
           buf.appendln("  " + super.addInExceptionCatch(method,exName,vName));
           buf.appendln("  }");
           return buf.toString();         
   }
    
}
