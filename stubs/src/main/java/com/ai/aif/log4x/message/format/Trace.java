/*
 * Stand-in for the log4x client library's trace (not this project's, not available).
 */
package com.ai.aif.log4x.message.format;

public class Trace {

    private String callType;

    private String serviceName;

    private long startTime;

    public String getCallType() {
        return callType;
    }

    public void setCallType(String callType) {
        this.callType = callType;
    }

    public String getServiceName() {
        return serviceName;
    }

    public void setServiceName(String serviceName) {
        this.serviceName = serviceName;
    }

    public long getStartTime() {
        return startTime;
    }

    public void setStartTime(long startTime) {
        this.startTime = startTime;
    }

    @Override
    public String toString() {
        return "Trace{callType=" + callType + ", serviceName=" + serviceName + ", startTime=" + startTime + "}";
    }
}
