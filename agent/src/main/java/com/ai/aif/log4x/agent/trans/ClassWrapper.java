/*
 * Holds what a class transformer receives for one class: its loader, name, the class being
 * redefined, protection domain and original bytes, together with the agent context. Subclasses
 * supply the three abstract operations: produce bytecode, apply a TransformAdapter, and remove the
 * class. All fields except context are final and set only by the constructor.
 */
package com.ai.aif.log4x.agent.trans;

import com.ai.aif.log4x.agent.Log4xAgentContext;
import com.ai.aif.log4x.agent.trans.adapter.TransformAdapter;

import java.security.ProtectionDomain;

public abstract class ClassWrapper {

    protected final ClassLoader loader;
    protected final String className;
    protected final Class<?> redefinedClz;
    protected final ProtectionDomain protectDomain;
    protected final byte[] rawBytes;
    /**
     * The only non-final field; it is set by the constructor and is open to subclasses.
     */
    protected Log4xAgentContext context;

    /**
     * @param loader             loader
     * @param className          className
     * @param classBeingRedefined classBeingRedefined
     * @param protectionDomain   protectionDomain
     * @param classfileBuffer    classfileBuffer
     */
    public ClassWrapper(ClassLoader loader, String className, Class<?> classBeingRedefined, ProtectionDomain protectionDomain, byte[] classfileBuffer, Log4xAgentContext ctx) {
        this.loader = loader;
        this.className = className;
        this.redefinedClz = classBeingRedefined;
        this.protectDomain = protectionDomain;
        this.rawBytes = classfileBuffer;
        this.context = ctx;
    }

    /**
     * @return ClassLoader
     */
    public ClassLoader getLoader() {
        return loader;
    }

    /**
     * @return class name
     */
    public String getClassName() {
        return className;
    }

    /**
     * @return Class<?>
     */
    public Class<?> getRedefinedClz() {
        return redefinedClz;
    }

    /**
     * @return ProtectionDomain
     */
    public ProtectionDomain getProtectDomain() {
        return protectDomain;
    }

    /**
     * @return raw class bytes
     */
    public byte[] rawClassBytes() {
        // Returns the stored array itself, not a copy, so changes by a caller alter what the
        // wrapper holds.
        return this.rawBytes;
    }

    public abstract byte[] toByteCode();

    /**
     * Any Exception from applying the adapter propagates to the caller.
     */
    public abstract void accept(TransformAdapter ta) throws Exception;

    public abstract void removeClass();
}
