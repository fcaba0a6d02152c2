/*
 * Rewrites method bytecode with ASM so each ordinary method runs inside a Log4xClient trace.
 * visitCode forwards the start of the body and then injects entry code. That code clears
 * thread-local traces, stores a false success flag and a fetched Trace in new locals, fills the
 * Trace and starts it. visitInsn runs before each return or athrow: it tags the current trace,
 * prints the entry Trace, writes the success flag and calls finishTrace with it. Constructors and
 * static initialisers pass through unchanged. lvs must be set before visiting starts, because
 * entry and exit code both allocate locals through it.
 */
package com.ai.aif.log4x.agent.monitor.adaptor;

import com.ai.aif.log4x.agent.deps.org.objectweb.asm.Label;
import com.ai.aif.log4x.agent.deps.org.objectweb.asm.MethodVisitor;
import com.ai.aif.log4x.agent.deps.org.objectweb.asm.Opcodes;
import com.ai.aif.log4x.agent.deps.org.objectweb.asm.Type;
import com.ai.aif.log4x.agent.deps.org.objectweb.asm.commons.AnalyzerAdapter;
import com.ai.aif.log4x.agent.deps.org.objectweb.asm.commons.LocalVariablesSorter;

public class MethodAdaptor extends MethodVisitor implements Opcodes{


    /**
     * Hands out the extra local slots; this class reads it but never assigns it, so whoever
     * creates the adaptor must set it before visitCode.
     */
    public LocalVariablesSorter lvs;
    public AnalyzerAdapter aa;
    /**
     * Slot of the Trace fetched on entry, read again at every exit.
     */
    private int localTrace;
    /**
     * Slot of the boolean success flag: 0 on entry, then 1 before a normal return or 0 before
     * athrow, then passed to finishTrace.
     */
    private int localSuccess; // 拓展方法出口的局部变量表

    /**
     * Internal names and descriptors for the emitted calls; the JVM resolves these classes only
     * when the instrumented code runs.
     */
    String ownerClient = "com/ai/aif/log4x/Log4xClient";
    String ownerTrace = "com/ai/aif/log4x/message/format/Trace";
    String getInstanceDesc = "()Lcom/ai/aif/log4x/Log4xClient;";
    String getTraceDesc = "()Lcom/ai/aif/log4x/message/format/Trace;";
    String setterDesc = "(Ljava/lang/String;)V";
    String addDataDesc = "(Ljava/lang/String;Ljava/lang/String;)V";
    String startTraceDesc = "(Lcom/ai/aif/log4x/message/format/Trace;)V";
    String finishTraceDesc = "(Z)V";
    String voidDesc = "()V";

    private boolean constructor;
    private boolean staticBlock;

    /**
     * name is the visited method's name; only <init> and <clinit> change behaviour, by turning off
     * all injection.
     */
    protected MethodAdaptor(int api, MethodVisitor mv, String name) {
        super(api, mv);

        constructor = "<init>".equals(name);
        staticBlock = "<clinit>".equals(name);
    }

    /**
     * 方法进入时调用
     **/
    @Override
    public void visitCode() {
        // The original visitCode goes out first so the injected entry code sits at the very start
        // of the body.
        mv.visitCode();

        onMethodEnter();
    }

    private void onMethodEnter() {
        // For <init> and <clinit> nothing is emitted, so localTrace and localSuccess keep their
        // default 0.
        if (!constructor && !staticBlock) {
            // 添加时间戳
            mv.visitFieldInsn(GETSTATIC, "java/lang/System", "out", "Ljava/io/PrintStream;");
            // In an instance method slot 1 holds the first parameter; the code calls Date.getTime
            // on it, so that parameter must be a java.util.Date.
            mv.visitVarInsn(ALOAD, 1);
            mv.visitMethodInsn(INVOKEVIRTUAL, "java/util/Date", "getTime", "()J", false);
            mv.visitMethodInsn(INVOKEVIRTUAL, "java/io/PrintStream", "println", "(J)V", false);
            // 方法入口调用
            // 删除当前线程下的trace
            mv.visitMethodInsn(INVOKESTATIC, this.ownerClient, "getInstance", this.getInstanceDesc, false);
            mv.visitMethodInsn(INVOKEVIRTUAL, this.ownerClient, "removeAllThreadLocal", voidDesc, false);
            // 获取trace
            mv.visitInsn(ICONST_0); // 压站
            localSuccess = this.lvs.newLocal(Type.BOOLEAN_TYPE);
            mv.visitVarInsn(ISTORE, localSuccess);     // 存储一个返回标志位
            mv.visitMethodInsn(INVOKESTATIC, this.ownerClient, "getInstance", this.getInstanceDesc, false);
            mv.visitMethodInsn(INVOKEVIRTUAL, this.ownerClient, "getTrace", this.getTraceDesc, false);
            // newLocal returns a slot beyond the method's own locals, so the Trace does not
            // overwrite a parameter.
            localTrace = this.lvs.newLocal(Type.getObjectType("com/ai/aif/log4x/message/format/Trace")); // 申请一个变量；
            mv.visitVarInsn(ASTORE, localTrace); //存变量,并出栈
            // The Trace is stored and then loaded again so one copy stays in the local while the
            // setter consumes the other.
            mv.visitVarInsn(ALOAD, localTrace); //压站拿到trace，接下来要设置属性了
            mv.visitLdcInsn("serviceName_1"); //压站
            mv.visitMethodInsn(INVOKEVIRTUAL, this.ownerTrace, "setServiceName", this.setterDesc, false);
            mv.visitVarInsn(ALOAD, localTrace); //压站拿到trace，接下来要设置属性了
            mv.visitLdcInsn("testKey"); //压站
            // Slot 2 is passed as the value for testKey; under addData's descriptor it must hold a
            // String.
            mv.visitVarInsn(ALOAD, 2); //压站
            mv.visitMethodInsn(INVOKEVIRTUAL, ownerTrace, "addData", addDataDesc, false);
            mv.visitMethodInsn(INVOKESTATIC, ownerClient, "getInstance", getInstanceDesc, false);
            mv.visitVarInsn(ALOAD, localTrace);
            mv.visitMethodInsn(INVOKEVIRTUAL, ownerClient, "startTrace", startTraceDesc, false);

        }
    }

    /**
     * Alternative entry injection that does not override anything, so it runs only when called
     * directly. It checks only for constructors, prints this and the Date timestamp, fetches a
     * Trace, and twice sets a phone number on the current trace behind null checks.
     */
    public void visitCode1() {
        mv.visitCode();

        if (!constructor) {

            // 打印this
            mv.visitFieldInsn(GETSTATIC, "java/lang/System", "out", "Ljava/io/PrintStream;");
            // Slot 0 holds this in an instance method, so println prints the receiver.
            mv.visitVarInsn(ALOAD, 0);
            mv.visitMethodInsn(INVOKEVIRTUAL, "java/io/PrintStream", "println", "(Ljava/lang/Object;)V", false);

            // 添加时间戳
            mv.visitFieldInsn(GETSTATIC, "java/lang/System", "out", "Ljava/io/PrintStream;");
            mv.visitVarInsn(ALOAD, 1);
            mv.visitMethodInsn(INVOKEVIRTUAL, "java/util/Date", "getTime", "()J", false);
            mv.visitMethodInsn(INVOKEVIRTUAL, "java/io/PrintStream", "println", "(J)V", false);

            // 方法入口调用
            // 获取trace
            mv.visitMethodInsn(INVOKESTATIC, this.ownerClient, "getInstance", this.getInstanceDesc, false);
            mv.visitMethodInsn(INVOKEVIRTUAL, this.ownerClient, "getTrace", this.getTraceDesc, false);
            localTrace = this.lvs.newLocal(Type.getObjectType("com/ai/aif/log4x/message/format/Trace")); // 申请一个变量；
            mv.visitVarInsn(ASTORE, localTrace); //存变量,并出栈


            // 调用方法节点
            // 拿到当前线程节点
            mv.visitMethodInsn(INVOKESTATIC, this.ownerClient, "getInstance", this.getInstanceDesc, false);
            mv.visitMethodInsn(INVOKEVIRTUAL, this.ownerClient, "getCurrentTrace", this.getTraceDesc, false);
            // A fresh slot for getCurrentTrace's result, reused for the second lookup below.
            int ctlocal = this.lvs.newLocal(Type.getObjectType("com/ai/aif/log4x/message/format/Trace"));  //申请一个
            mv.visitVarInsn(ASTORE, ctlocal);
            mv.visitVarInsn(ALOAD, ctlocal);     //压栈

            Label label_1 = new Label();
            // IFNULL pops the loaded copy, so the stack is empty at label_1 on both branches, as
            // frame computation requires.
            mv.visitJumpInsn(IFNULL, label_1); // 若 为空，直接跳到Label_1
            mv.visitVarInsn(ALOAD, ctlocal);     // 压栈
            mv.visitLdcInsn("13700009999"); // ldc
            mv.visitMethodInsn(INVOKEVIRTUAL, this.ownerTrace, "setPhoneNum", this.setterDesc, false);
            mv.visitLabel(label_1); //标记点  if (local != null) { local.setPhoneNum(...); }

            // 调用方法出口
            mv.visitMethodInsn(INVOKESTATIC, this.ownerClient, "getInstance", this.getInstanceDesc, false);
            mv.visitMethodInsn(INVOKEVIRTUAL, this.ownerClient, "getCurrentTrace", this.getTraceDesc, false);
            // The slot is overwritten with a new lookup so the second check sees the current trace
            // at that point.
            mv.visitVarInsn(ASTORE, ctlocal);
            mv.visitVarInsn(ALOAD, ctlocal);

            Label label_2 = new Label();
            mv.visitJumpInsn(IFNULL, label_2); // 若 为空，直接跳到Label_2
            mv.visitVarInsn(ALOAD, ctlocal);
            mv.visitLdcInsn("13700009999");
            mv.visitMethodInsn(INVOKEVIRTUAL, this.ownerTrace, "setPhoneNum", this.setterDesc, false);
            mv.visitLabel(label_2);
        }

    }


    /**
     * opcode为指令类型。记录返回和异常的出口
     **/
    @Override
    public void visitInsn(int opcode) {
        // The return opcodes IRETURN through RETURN form one contiguous range covering IRETURN,
        // LRETURN, FRETURN, DRETURN, ARETURN and RETURN. So ARETURN or ATHROW gets the exit block,
        // while an instruction such as IADD is simply forwarded.
        if ((opcode >= IRETURN && opcode <= RETURN || opcode == ATHROW) && !constructor && !staticBlock) {
            mv.visitMethodInsn(INVOKESTATIC, this.ownerClient, "getInstance", this.getInstanceDesc, false);
            mv.visitMethodInsn(INVOKEVIRTUAL, this.ownerClient, "getCurrentTrace", this.getTraceDesc, false);
            // A new slot is allocated at each exit, so a method with three returns gets three
            // separate locals for the current trace.
            int ctlocal = this.lvs.newLocal(Type.getObjectType("com/ai/aif/log4x/message/format/Trace"));
            mv.visitVarInsn(ASTORE, ctlocal);
            // Any return value or exception stays beneath these instructions; the injected code
            // pushes and pops only its own values, so the stack is as before when the original
            // opcode runs.
            mv.visitVarInsn(ALOAD, ctlocal);     //压栈

            Label label_1 = new Label();
            mv.visitJumpInsn(IFNULL, label_1); // 若 为空，直接跳到Label_1
            mv.visitVarInsn(ALOAD, ctlocal);
            mv.visitLdcInsn("testCall");
            mv.visitMethodInsn(INVOKEVIRTUAL, this.ownerTrace, "setCallType", this.setterDesc, false);
            mv.visitLabel(label_1); //标记点  if (local != null) { local.setCallType(...); }

            mv.visitFieldInsn(GETSTATIC, "java/lang/System", "out", "Ljava/io/PrintStream;");
            // Prints the Trace that getTrace gave on entry, not the current trace looked up above.
            mv.visitVarInsn(Opcodes.ALOAD, localTrace);
            mv.visitMethodInsn(INVOKEVIRTUAL, "java/io/PrintStream", "println", "(Ljava/lang/Object;)V", false);

            // 正常返回时标记成功
            mv.visitInsn(opcode == ATHROW ? ICONST_0 : ICONST_1);
            mv.visitVarInsn(ISTORE, localSuccess);

            // 结束trace并传入返回标志位
            mv.visitMethodInsn(INVOKESTATIC, this.ownerClient, "getInstance", this.getInstanceDesc, false);
            mv.visitVarInsn(Opcodes.ILOAD, localSuccess);
            mv.visitMethodInsn(INVOKEVIRTUAL, this.ownerClient, "finishTrace", this.finishTraceDesc, false);
        }
        // The original instruction is always forwarded, after any injected exit code.
        mv.visitInsn(opcode);
    }

}
