/*
 * Stand-in for the log4x client library's clock (not this project's, not available).
 */
package com.ai.aif.log4x.common.datetime;

public class SysDate {

    public static long currentTime() {
        return System.currentTimeMillis();
    }
}
