/*
 * Settings an adapter receives before transforming: which method headers to wrap, a listener for
 * the outcome of each header, and namespaced key/value attributes.
 */
package com.ai.aif.log4x.agent.trans.adapter;

import com.ai.aif.log4x.agent.trans.TransformListener;
import com.ai.aif.log4x.agent.trans.TransformMethodInfo;

import java.util.List;

public interface TransformAdapter {

    void setMethodHeaderToInject(List<TransformMethodInfo> methods);

    void setListener(TransformListener listener);

    void setAttribute(String namespace,String key, Object value);
    Object getAttribute(String namespace,String key);
}
