package com.ai.aif.log4x.agent.trans.handler;

/**
 * 这种通道在Transform之后处理，用于作一些启用以前的处理
 * 
 */
public interface AfterClassHandler extends ClassHandler{
}
