/*
 * Adapter that rewrites a Javassist class in place, on top of the transform settings contract.
 */
package com.ai.aif.log4x.agent.trans.adapter;

import com.ai.aif.log4x.agent.deps.javassist.CtClass;

public interface JavassistAdapter extends TransformAdapter {

    void accept(CtClass ctClass)throws Exception;

}
