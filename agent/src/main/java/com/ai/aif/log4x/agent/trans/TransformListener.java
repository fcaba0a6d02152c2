package com.ai.aif.log4x.agent.trans;

/**
 * Receives the outcome of transforming a class. A failure passes the exception itself, not a
 * message.
 */
public interface TransformListener {

    /**
     * Callback when transform success
     *
     * @param className transformed class name
     */
    void onTransformSuccess(String className);

    /**
     * Callback when transform failed
     *
     * @param className transformed class name
     * @param info      error message
     */
    void onTransformFailed(String className, Exception info);

}
