package com.ai.aif.log4x.agent.trans;

import java.util.HashMap;
import java.util.Map;

public class TransformInfoFactory {

    /**
     * Keyed by class name, so adding a second info for the same class replaces the first. The map
     * has no synchronization.
     */
    private static Map<String, TransformInfo> transformInfoMap = new HashMap<String, TransformInfo>();

    /**
     * add transform info to map
     * @param info transform
     */
    public static void addTransformInfo(TransformInfo info) {
        transformInfoMap.put(info.getClassName(), info);
    }

    /**
     * get transform info map
     * @return transform info map
     */
    public static Map<String, TransformInfo> getTransformInfo(){
        // Returns the live map, not a copy.
        return transformInfoMap;
    }

}
