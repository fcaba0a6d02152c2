/*
 * Runs the registered handlers in insertion order, once before and once after a transform. Before
 * the transform every handler runs except AfterClassHandler instances, and after it every handler
 * runs except BeforeClassHandler instances. A plain ClassHandler therefore runs in both phases.
 */
package com.ai.aif.log4x.agent.trans.handler;

import com.ai.aif.log4x.agent.trans.ClassWrapper;

import java.util.ArrayList;
import java.util.List;

/**
 * 该对象用于针对类进行处理通道，
 * 可以在内部添加不同的处理器，针对具体类可以通用拦截处理
 * 
 */
public class ClassHandlerChain {

    private List<ClassHandler> handlers = new ArrayList<ClassHandler>();

    public void appendHandler(ClassHandler handler) {
        // Null handlers are dropped, so the loops never see null; a duplicate is kept and runs
        // twice.
        if (handler == null) {
            return;
        }
        handlers.add(handler);
    }

    public void handleBeforeTransform(ClassWrapper clsWrapper) {
        for (ClassHandler ch : handlers) {
        	if(ch instanceof AfterClassHandler){
                // Transform之后的处理器在此跳过
        	}else{
                ch.handle(clsWrapper);        		
        	}
        }
    }

    public void handleAfterTransform(ClassWrapper clsWrapper) {
        for (ClassHandler ch : handlers) {
        	if(ch instanceof BeforeClassHandler){
                // Transform之前的处理器在此跳过
        	}else{
                ch.handle(clsWrapper);        		
        	}
        }
    }

}
