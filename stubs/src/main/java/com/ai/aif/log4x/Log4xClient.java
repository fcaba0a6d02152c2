/*
 * Stand-in for the log4x client library (not this project's, not available): keeps each thread's current
 * trace and prints it as one line on standard output when it finishes.
 */
package com.ai.aif.log4x;

import com.ai.aif.log4x.common.datetime.SysDate;
import com.ai.aif.log4x.message.format.Trace;

public class Log4xClient {

    private final ThreadLocal<Trace> currentTrace = new ThreadLocal<Trace>();

    public Trace getTrace() {
        return new Trace();
    }

    public void startTrace(Trace trace) {
        trace.setStartTime(SysDate.currentTime());
        currentTrace.set(trace);
    }

    public void finishTrace(boolean success) {
        Trace trace = currentTrace.get();
        if (trace == null) {
            return;
        }
        currentTrace.remove();
        long elapsed = SysDate.currentTime() - trace.getStartTime();
        System.out.println("log4x trace " + trace.getCallType() + " " + trace.getServiceName()
                + " success=" + success + " elapsed=" + elapsed + "ms");
    }
}
