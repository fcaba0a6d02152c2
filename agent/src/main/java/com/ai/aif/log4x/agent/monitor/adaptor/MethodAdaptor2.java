/*
 * An AdviceAdapter that injects code into every method except constructors. On entry that code
 * fetches a Trace from Log4xClient into a new local, and the slot number is printed at
 * instrumentation time. On each exit, which AdviceAdapter signals before returns and athrow, it
 * emits code that prints that Trace. lvs must be set before visiting, because entry allocates its
 * local through it.
 */
package com.ai.aif.log4x.agent.monitor.adaptor;

import com.ai.aif.log4x.agent.deps.org.objectweb.asm.MethodVisitor;
import com.ai.aif.log4x.agent.deps.org.objectweb.asm.Opcodes;
import com.ai.aif.log4x.agent.deps.org.objectweb.asm.Type;
import com.ai.aif.log4x.agent.deps.org.objectweb.asm.commons.AdviceAdapter;
import com.ai.aif.log4x.agent.deps.org.objectweb.asm.commons.AnalyzerAdapter;
import com.ai.aif.log4x.agent.deps.org.objectweb.asm.commons.LocalVariablesSorter;

import java.util.HashMap;
import java.util.Map;

public class MethodAdaptor2 extends AdviceAdapter implements Opcodes {

    public LocalVariablesSorter lvs;
    public AnalyzerAdapter aa;
    private int local;
    private int maxStack;

    String ownerClient = "com/ai/aif/log4x/Log4xClient";
    String ownerTrace = "com/ai/aif/log4x/message/format/Trace";
    String getInstanceDesc = "()Lcom/ai/aif/log4x/Log4xClient;";
    String getTraceDesc = "()Lcom/ai/aif/log4x/message/format/Trace;";
    String setterDesc = "(Ljava/lang/String;)V";
    String addDataDesc = "(Ljava/lang/String;Ljava/lang/String;)V";
    String startTraceDesc = "(Lcom/ai/aif/log4x/message/format/Trace;)V";
    String finishTraceDesc = "(Z)V";
    String voidDesc = "()V";
    Map<String, String> methodParams = new HashMap<>();

    String methodName;

    private int traceFlag;

    private boolean constructor;

    /**
     * This form leaves methodName unset and keeps methodParams as the empty map created at the
     * field.
     */
    protected MethodAdaptor2(int api, MethodVisitor mv, int access, String name, String desc) {
        super(api, mv, access, name, desc);

        constructor = "<init>".equals(name);
    }

    /**
     * The given map replaces the default empty one and is stored as passed.
     */
    protected MethodAdaptor2(int api, MethodVisitor mv, int access, String name, String desc, Map methodParams) {
        super(api, mv, access, name, desc);

        this.methodParams = methodParams;
        methodName = name;
        constructor = "<init>".equals(name);
    }

    @Override
    protected void onMethodEnter() {
        // 构造函数不植入
        if (this.constructor) {
            return;
        }
        // methodDesc is the descriptor given to the constructor and kept by the superclass; for
        // (ILjava/lang/String;)V it yields two types, so len becomes 2.
        Type[] types = Type.getArgumentTypes(methodDesc);
        int len = 0;
        if (null != types) {
            len = types.length;
        }

        // 获取trace，创建新变量
        visitMethodInsn(INVOKESTATIC, this.ownerClient, "getInstance", this.getInstanceDesc, false);
        visitMethodInsn(INVOKEVIRTUAL, this.ownerClient, "getTrace", this.getTraceDesc, false);
        local = this.lvs.newLocal(Type.getObjectType("com/ai/aif/log4x/message/format/Trace")); // 申请一个变量；
        visitVarInsn(ASTORE, local); //存变量,并出栈

        // 得到一个新的slot
        System.out.println("-------------newlocal slot: " + local);

        this.maxStack = 4;
    }

    @Override
    protected void onMethodExit(int opcode) {
        // Unlike entry, exit has no constructor check; it loads whichever slot local holds, as set
        // by onMethodEnter when that ran.
        visitFieldInsn(GETSTATIC, "java/lang/System", "out", "Ljava/io/PrintStream;");
        visitVarInsn(ALOAD, local);
        visitMethodInsn(INVOKEVIRTUAL, "java/io/PrintStream", "println", "(Ljava/lang/Object;)V", false);
    }
}
