/*
 * Acts as the agent's class-file transformer. For each class the context marks as instrumentable,
 * it gets an adapter and a class wrapper from the shared Log4xAgentContext, runs the
 * before-transform handlers, and lets the adapter visit the wrapper. It then runs the
 * after-transform handlers and returns the wrapper's rewritten bytes; classes not marked are
 * handed back unchanged. The constructor builds the context and registers this transformer with
 * it, init appends the serialization handler and preloads the context, and each transform call
 * preloads again for the calling class loader. The first instrumentable class fixes which of two
 * paths is used, and one of them records a TransformInfo per class.
 */
package com.ai.aif.log4x.agent;

import com.ai.aif.log4x.agent.config.Log4xAgentConfig;
import com.ai.aif.log4x.agent.deps.logging.tinylog.Logger;
import com.ai.aif.log4x.agent.trans.ClassWrapper;
import com.ai.aif.log4x.agent.trans.TransformInfo;
import com.ai.aif.log4x.agent.trans.TransformInfoFactory;
import com.ai.aif.log4x.agent.trans.adapter.TransformAdapter;
import com.ai.aif.log4x.agent.trans.handler.ClassHandlerChain;
import com.ai.aif.log4x.agent.trans.handler.impl.SerializeHandler;
import com.ai.aif.log4x.agent.trans.impl.TransformListenerImpl;

import java.lang.instrument.ClassFileTransformer;
import java.lang.instrument.IllegalClassFormatException;
import java.security.ProtectionDomain;

public class Log4xTransformer implements ClassFileTransformer {

    private Log4xAgentContext context;
    // 0: not checked yet, 2: transform without TransformInfo collection, 3: transform with TransformInfo collection
    private int log4xVersion = 0;
    /**
     * Starts empty and gets a SerializeHandler from init; transform only invokes the chain when a
     * ProtectionDomain is supplied.
     */
    private ClassHandlerChain handlerChain = new ClassHandlerChain();

    public Log4xTransformer(Log4xAgentConfig config) {

        this.context = new Log4xAgentContext(config);
        this.context.setTransformer(this);
        Logger.info("Log4xTransformer initialisation ok. If you want to see transfer result," +
                            "set log4x.agent.write.bytecode=true in properties file.");
    }

    public void init() {

        this.handlerChain.appendHandler(new SerializeHandler());
        this.context.preload();
    }

    public byte[] transform(ClassLoader loader, String className, Class<?> classBeingRedefined,
                            ProtectionDomain protectionDomain, byte[] classfileBuffer) throws IllegalClassFormatException {

        byte[] retVal = null;
        // The JVM passes internal names with slashes, so "com/foo/Bar" becomes "com.foo.Bar", the
        // dotted form the context lookups and log messages use.
        String thisClassName = className.replaceAll("/", ".");

        // if the class is modifiable
        if (isInstrumentable(thisClassName)) {

            // do init for the class loader
            this.context.preload(loader);
            // The mode is decided once: while log4xVersion is 0, the context's checkVersion2
            // result chooses, and the stored 3 or 2 makes later calls skip the check. E.g. if the
            // first call sees checkVersion2() return false, it stores 3, and every later
            // instrumentable class takes this branch.
            if (log4xVersion == 3 || (log4xVersion == 0 && !this.context.checkVersion2())) {

                log4xVersion = 3;
                TransformInfo info = new TransformInfo(thisClassName);
                info.setByteLocation(this.context.getWriteClassFileLocation());

                Logger.debug("With log4x-3.0 add TransformInfo collection of " + thisClassName);

                TransformListenerImpl listener = new TransformListenerImpl(info);

                try {

                    TransformAdapter adapter = this.context.getAdapter(thisClassName);
                    adapter.setListener(listener);
                    Logger.debug("Get adapter " + adapter.toString() + " for class " + thisClassName
                                         + " with listener " + listener);
                    // Success is set before the wrapper is fetched, and only an exception below
                    // turns it false, so a class with no wrapper is still recorded as successful.
                    info.setSuccess(true);
                    info.setAdapterClass(adapter.getClass().getName());

                    ClassWrapper clsWrapper = this.context.getWrapper(loader,
                                                                      thisClassName,
                                                                      classBeingRedefined,
                                                                      protectionDomain,
                                                                      classfileBuffer);
                    // A null wrapper leaves retVal null, which under the ClassFileTransformer
                    // contract means the class loads without changes.
                    if (clsWrapper != null) {

                        // Without a ProtectionDomain the handlers are skipped, but the adapter
                        // still rewrites the class.
                        if (protectionDomain != null)
                            this.handlerChain.handleBeforeTransform(clsWrapper);
                        clsWrapper.accept(adapter);
                        if (protectionDomain != null)
                            this.handlerChain.handleAfterTransform(clsWrapper);
                        // The bytes are read before removeClass, so the returned code is the class
                        // as the adapter and handlers left it.
                        retVal = clsWrapper.toByteCode();
                        clsWrapper.removeClass();
                    } else {

                        Logger.warn("No proper wraper found for class "
                                            + thisClassName
                                            + ", check the property log4x.agent.wrapper.type is right");
                    }
                } catch (Exception e) {

                    // Any exception leaves retVal null, so the class loads unchanged, and its type
                    // and message are kept in the info.
                    info.setSuccess(false);
                    info.setExInfo(e.getClass().getName() + " : " + e.getMessage());
                    Logger.error(e, "Error: When transform class " + thisClassName + " encounter error");
                }

                Logger.info("Add new trace advice in (" + thisClassName + ") over.");
                Logger.debug("Transform information :" + info.toString());
                // Added on success, on a missing wrapper and on failure alike, so each class
                // reaching this branch leaves one entry.
                TransformInfoFactory.addTransformInfo(info);
            } else {

                // Reached when the stored mode was 0 and checkVersion2 returned true, or when it
                // was already 2; from then on this path is used for every class.
                log4xVersion = 2;
                // Same steps as the branch above, but no listener is attached to the adapter and
                // nothing is recorded beyond the log lines.
                try {

                    TransformAdapter adapter = this.context.getAdapter(thisClassName);
                    ClassWrapper clsWrapper = this.context.getWrapper(loader,
                                                                      thisClassName,
                                                                      classBeingRedefined,
                                                                      protectionDomain,
                                                                      classfileBuffer);
                    if (clsWrapper != null) {

                        if (protectionDomain != null)
                            this.handlerChain.handleBeforeTransform(clsWrapper);
                        clsWrapper.accept(adapter);
                        if (protectionDomain != null)
                            this.handlerChain.handleAfterTransform(clsWrapper);
                        retVal = clsWrapper.toByteCode();
                        clsWrapper.removeClass();
                    } else {

                        Logger.warn("Warn: No proper wraper found for class "
                                            + thisClassName
                                            + ", check the property log4x.agent.wrapper.type is right");
                    }
                } catch (Exception e) {

                    Logger.error(e, "Error: When transform class " + thisClassName + " encounter error");
                }

                Logger.info("Add new trace advice in (" + thisClassName + ") over.");
            }
        } else {

            // Classes outside the instrumentable set get their original bytes back untouched.
            retVal = classfileBuffer;
        }

        return retVal;
    }

    /**
     * returns true if the context marks the class with specified name as instrumentable
     */
    private boolean isInstrumentable(String className) {

        return this.context.isInstrumentClaz(className);
    }
}
