/*
 * Reads one key of a fastjson object as text. findValues gives one string per element of an array
 * value, or a single string for a nested object value. findValue returns any present value as one
 * string, or null.
 */
package com.ai.aif.log4x.agent.util;

import com.ai.aif.log4x.agent.deps.com.alibaba.fastjson.JSONArray;
import com.ai.aif.log4x.agent.deps.com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.List;

public class TransformClassUtil {
	
	public static List<String> findValues(JSONObject jsonNode,String key){
		
		List<String> valueList = new ArrayList<String>();
		
		if(null==jsonNode){
			return valueList;
		}
		
		if(null==jsonNode.get(key)){
			return valueList;
		}
		
		Object keyNode = jsonNode.get(key);
		
		// Values that are neither arrays nor objects, such as plain strings or numbers, give an
		// empty list here.
		if(keyNode instanceof JSONArray){
			
			JSONArray keyArray = (JSONArray)keyNode;
			
			for(Object obj : keyArray){
				valueList.add(obj.toString());
			}
			
		}else if(keyNode instanceof JSONObject){
			
			valueList.add(keyNode.toString());
			
		}
		
		return valueList;
	}
	
	public static String findValue(JSONObject jsonNode,String key){
			
		if(null!=jsonNode){
			Object obj = jsonNode.get(key);
			if(obj!=null){
				return obj.toString();	
			}
		}
	
		return null;
		
	}


}
