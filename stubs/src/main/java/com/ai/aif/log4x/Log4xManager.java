/*
 * Stand-in for the log4x client library (not this project's, not available): only what the agent's
 * generated code calls.
 */
package com.ai.aif.log4x;

public class Log4xManager {

    private static final Log4xClient CLIENT = new Log4xClient();

    public static Log4xClient client() {
        return CLIENT;
    }
}
