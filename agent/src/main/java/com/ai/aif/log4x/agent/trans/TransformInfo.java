package com.ai.aif.log4x.agent.trans;

import java.util.HashMap;
import java.util.Map;

/**
 * Result of transforming one class: the outcome, the adapter used, the error text, where the bytes
 * were stored, and a status for each method keyed by method name.
 */
public class TransformInfo {

    private String className;

    private boolean success;

    private String exInfo;

    private String byteLocation;

    private String adapterClass;

    private Map<String, String> methodTransInfo;

    /**
     * @param className class name to transformed
     */
    public TransformInfo(String className) {
        // This constructor leaves success false and exInfo and byteLocation null.
        this.className = className;
        methodTransInfo = new HashMap<String, String>();
    }

    /**
     * @param className class name to transformed
     * @param success   if transform success , true ,else false
     */
    public TransformInfo(String className, boolean success) {
        this(className, success, null, null);
    }

    /**
     * @param className class name to transformed
     * @param success   if transform success , true ,else false
     * @param exInfo    exception information while transformed
     */
    public TransformInfo(String className, boolean success, String exInfo, String byteLocation) {
        this.className = className;
        this.success = success;
        this.exInfo = exInfo;
        this.byteLocation = byteLocation;
        methodTransInfo = new HashMap<String, String>();
    }

    /**
     * @return adapt class name
     */
    public String getAdapterClass() {
        return adapterClass;
    }

    /**
     * @param adapterClass adapt class name
     */
    public void setAdapterClass(String adapterClass) {
        this.adapterClass = adapterClass;
    }

    /**
     * @return class name to transformed
     */
    public String getClassName() {
        return className;
    }

    /**
     * @param className class name to transformed
     */
    public void setClassName(String className) {
        this.className = className;
    }

    /**
     * @return if transform success , true ,else false
     */
    public boolean isSuccess() {
        return success;
    }

    /**
     * @param success if transform success , true ,else false
     */
    public void setSuccess(boolean success) {
        this.success = success;
    }

    /**
     * @return exception message
     */
    public String getExInfo() {
        return exInfo;
    }

    /**
     * @param exInfo exception message
     */
    public void setExInfo(String exInfo) {
        this.exInfo = exInfo;
    }

    /**
     * @return byte code storage location
     */
    public String getByteLocation() {
        return byteLocation;
    }

    /**
     * @param byteLocation byte code storage location
     */
    public void setByteLocation(String byteLocation) {
        this.byteLocation = byteLocation;
    }


    /**
     * set transform method failed
     *
     * @param methodName method full name
     * @param info       error message
     */
    public void setMethodTransformFail(String methodName, String info) {
        // Null or empty names are ignored. A later call for the same name overwrites the earlier
        // status, so the last outcome wins.
        if (methodName == null || methodName.length() <= 0) {
            return;
        }
        methodTransInfo.put(methodName, info);
    }

    /**
     * set transform method success
     *
     * @param methodName method full name
     */
    public void setMethodTransformSuccess(String methodName) {
        if (methodName != null && methodName.length() > 0) {
            // Success is stored as the literal "OK". A failure stores the given info, which may be
            // null.
            methodTransInfo.put(methodName, "OK");
        }
    }

    /**
     * @return TransformInfo string description
     */
    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        // Null fields print as "null". Error text appears only on failure.
        sb.append(className).append(" is transformed ").append((success ? "success, " : "fail, "));
        sb.append(" using ").append(adapterClass).append(", ");
        if (!success) {
            sb.append("because error { ").append(exInfo).append(" }, ");
        }
        sb.append(getMethodInfoString());
        if (byteLocation != null && byteLocation.length() > 0) {
            sb.append("with byte code file stored at ").append(byteLocation);
        }
        return sb.toString();
    }

    /**
     * @return method of information
     */
    public String getMethodInfoString() {
        StringBuilder sb = new StringBuilder();
        // Every constructor sets the map, so the braces always print, even with no methods.
        if (this.methodTransInfo != null) {
            sb.append("Methods status {\n");
            // HashMap iteration gives no fixed method order. Every entry ends with ",\n",
            // including the last.
            for (Map.Entry<String, String> entry : this.methodTransInfo.entrySet()) {
                sb.append('\t').append("<").append(entry.getKey()).append("> : ").append(entry.getValue()).append(",\n");
            }
            sb.append("}");
        }
        return sb.toString();
    }

}
