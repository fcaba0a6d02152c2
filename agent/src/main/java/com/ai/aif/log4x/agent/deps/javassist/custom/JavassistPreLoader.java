/*
 * Creates the configured addition classes and loads a configured list of classes in order, without
 * initializing them, for each class loader. preCreateAdditionClz is synchronized and sets its flag
 * before the loop, so creators run on the first call only and a failing creator is not retried.
 * preloadInOrderJavassist records the loader in a weak, synchronized set before loading anything,
 * so a re-entrant call for the same loader returns at once. The loading itself runs on a separate
 * daemon thread, which the caller waits on for up to ten seconds.
 */
package com.ai.aif.log4x.agent.deps.javassist.custom;

import com.ai.aif.log4x.agent.Log4xAgentContext;
import com.ai.aif.log4x.agent.addition.BaseAdditionClzCreator;
import com.ai.aif.log4x.agent.boot.DefaultNamedThreadFactory;
import com.ai.aif.log4x.agent.deps.javassist.ClassPool;
import com.ai.aif.log4x.agent.deps.logging.tinylog.Logger;

import java.util.Collections;
import java.util.Set;
import java.util.WeakHashMap;

/**
 * 在转换之前创建补充类，并按配置的顺序预加载类
 */
public class JavassistPreLoader {

    /**
     * How long a transform waits for the preload, which may need a class that this transform is defining.
     */
    private static final long PRELOAD_WAIT_MILLIS = 10000L;

    private final Log4xAgentContext context;

    /**
     * Read and written only inside the synchronized preCreateAdditionClz, so no further guarding
     * is needed.
     */
    private boolean additionCreated = false;

    /**
     * Weak keys let a class loader be collected after its preload; the synchronized wrapper makes
     * add atomic, so only one caller per loader gets true.
     */
    private final Set<ClassLoader> preloadedLoaders = Collections
            .synchronizedSet(Collections.newSetFromMap(new WeakHashMap<ClassLoader, Boolean>()));

    public JavassistPreLoader(Log4xAgentContext context) {
        this.context = context;
    }

    /**
     * 第一次调用时，由additions配置的Creator创建补充类
     */
    public synchronized void preCreateAdditionClz(ClassLoader loader, ClassPool pool) {
        if (additionCreated) {
            return;
        }
        additionCreated = true;
        for (String name : context.getConfig().getAdditionClzNames()) {
            // A name without a dot is taken as a simple name in
            // Log4xAgentContext.ADDITION_PACKAGE, so "Foo" becomes that package followed by "Foo";
            // a qualified name is used as it is.
            String creatorClz = name.contains(".") ? name : Log4xAgentContext.ADDITION_PACKAGE + name;
            try {
                BaseAdditionClzCreator creator = (BaseAdditionClzCreator) context.loadAdditionCreatorClass(creatorClz)
                        .newInstance();
                creator.setAgentContext(context);
                creator.create(pool);
            } catch (Exception e) {
                // The failure is logged and the loop moves on, so one bad creator does not stop
                // the others.
                Logger.error(e, "Error create addition class by " + creatorClz);
            }
        }
    }

    /**
     * 每个ClassLoader一次，按log4x.javassist.load.order.N的顺序加载类(不初始化)
     */
    public void preloadInOrderJavassist(final ClassLoader loader, ClassPool pool) {
        // 先标记，加载时会再次进入transform
        if (loader == null || !preloadedLoaders.add(loader)) {
            return;
        }
        Runnable preload = new Runnable() {
            @Override
            public void run() {
                for (String clzName : context.orderTransformClasses()) {
                    try {
                        // Passing false loads and links the class without running its static
                        // initializers, in the order orderTransformClasses returns.
                        Class.forName(clzName, false, loader);
                        Logger.debug("Preload class " + clzName + " in order");
                    } catch (ClassNotFoundException e) {
                        // A missing class is logged and skipped; the rest of the list is still
                        // loaded.
                        Logger.error("Preload class " + clzName + " not found in " + loader);
                    }
                }
            }
        };
        // The JVM does not pass a class loaded inside transform() to the transformers on the same thread:
        // load on another thread, and wait for it unless this one holds the loader's lock, which that thread waits for.
        Thread thread = new DefaultNamedThreadFactory("JavassistPreLoader").newThread(preload);
        thread.start();
        if (Thread.holdsLock(loader)) {
            return;
        }
        try {
            // The wait is bounded: a slow preload holds this transform for at most
            // PRELOAD_WAIT_MILLIS, after which the transform continues while the thread keeps
            // running.
            thread.join(PRELOAD_WAIT_MILLIS);
        } catch (InterruptedException e) {
            // Restores the interrupt flag so code further up can still see the interruption.
            Thread.currentThread().interrupt();
        }
    }
}
