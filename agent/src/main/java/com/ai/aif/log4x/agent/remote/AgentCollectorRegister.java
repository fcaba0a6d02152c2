/*
 * Implements the boot-service lifecycle and Runnable, but every method body is empty, so each
 * phase and each run returns at once with no effect.
 */
package com.ai.aif.log4x.agent.remote;

import com.ai.aif.log4x.agent.boot.BootService;

public class AgentCollectorRegister implements BootService, Runnable {
    @Override
    public void prepare() {

    }

    @Override
    public void startup() {

    }

    @Override
    public void onComplete() {

    }

    @Override
    public void shutdown() {

    }

    @Override
    public void run() {

    }
}
