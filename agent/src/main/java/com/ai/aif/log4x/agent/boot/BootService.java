package com.ai.aif.log4x.agent.boot;

/**
 * Per boot the order is prepare, startup, onComplete; shutdown is called separately.
 */
public interface BootService {

    /**
     * if this service is loading need something prepare, put it in this method
     */
    void prepare();

    void startup();

    /**
     * call later than startup()
     */
    void onComplete();

    /**
     * unloading the service
     */
    void shutdown();

}
