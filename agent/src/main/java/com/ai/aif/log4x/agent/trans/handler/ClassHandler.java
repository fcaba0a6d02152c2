/*
 * Callback that receives each class wrapper a handler chain processes.
 */
package com.ai.aif.log4x.agent.trans.handler;

import com.ai.aif.log4x.agent.trans.ClassWrapper;

public interface ClassHandler {
    void handle(ClassWrapper clsWrapper);
}
