/*
 * Records per-method transform results in a shared TransformInfo. A success is stored by its
 * method string. Any failure marks the whole info unsuccessful and stores the exception class name
 * and message joined by "=>", for example "java.lang.IllegalStateException=>bad".
 */
package com.ai.aif.log4x.agent.trans.impl;

import com.ai.aif.log4x.agent.trans.TransformInfo;
import com.ai.aif.log4x.agent.trans.TransformListener;

public class TransformListenerImpl implements TransformListener{

    private TransformInfo info;
    
    public TransformListenerImpl(TransformInfo info){
        this.info = info;
    }

    @Override
    public void onTransformSuccess(String transformStr) {
        info.setMethodTransformSuccess(transformStr);
    }


    @Override
    public void onTransformFailed(String transformStr, Exception e) {
        info.setSuccess(false);
        info.setMethodTransformFail(transformStr, e.getClass().getName()+"=>"+e.getMessage());
    }
    
    
}
