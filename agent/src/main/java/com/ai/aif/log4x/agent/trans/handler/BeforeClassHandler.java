package com.ai.aif.log4x.agent.trans.handler;

/**
 * 这种通道在Transform之前处理
 * 
 */
public interface BeforeClassHandler extends ClassHandler{
}
