package com.ai.aif.log4x.agent.boot;

import java.util.concurrent.ThreadFactory;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Names the agent's threads and makes them daemons, so that they never keep the application's JVM alive.
 */
public class DefaultNamedThreadFactory implements ThreadFactory {

    private final String name;

    private final AtomicInteger threadSeq = new AtomicInteger(0);

    public DefaultNamedThreadFactory(String name) {
        this.name = name;
    }

    @Override
    public Thread newThread(Runnable r) {
        Thread thread = new Thread(r, "log4x-" + name + "-" + threadSeq.incrementAndGet());
        thread.setDaemon(true);
        return thread;
    }
}
