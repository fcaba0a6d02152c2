/*
 * Registers this process with a remote collector over HTTP GET and then keeps it alive with
 * heartbeats. startup schedules run on one named thread, first at once and then every 10 seconds.
 * Each run checks the static names in Log4xShareConfig.Agent. If both are set, it sends a
 * heartbeat. Otherwise it registers the application and then the app instance, and a failed
 * request blanks the name again so the next tick retries. prepare must run before startup because
 * run reads agentConfig, and shutdown stops the schedule and then closes the shared HTTP client.
 */
package com.ai.aif.log4x.agent.remote;

import com.ai.aif.log4x.Log4xShareConfig;
import com.ai.aif.log4x.agent.Log4xAgentContext;
import com.ai.aif.log4x.agent.boot.BootService;
import com.ai.aif.log4x.agent.boot.DefaultNamedThreadFactory;
import com.ai.aif.log4x.agent.config.Log4xAgentConfig;
import com.ai.aif.log4x.agent.deps.com.alibaba.fastjson.JSON;
import com.ai.aif.log4x.agent.deps.logging.tinylog.Logger;
import com.ai.aif.log4x.agent.util.HttpClientProxy;
import com.ai.aif.log4x.agent.util.RunnableWithExceptionProtection;
import com.ai.aif.log4x.agent.util.RuntimeUtils;
import com.ai.aif.log4x.agent.util.StringUtils;
import com.ai.aif.log4x.agent.util.UUIDFactory;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

public class AppAndInstanceRegister implements BootService, Runnable {

    /**
     * Kept so shutdown can cancel the periodic task; volatile because startup and shutdown may run
     * on a different thread from the scheduler.
     */
    private volatile ScheduledFuture<?> applicationRegisterFuture;

    private volatile ScheduledExecutorService applicationRegisterExecutor;

    /**
     * Written in prepare and read by run on the scheduler thread, so volatile makes the value
     * visible there.
     */
    private volatile Log4xAgentConfig agentConfig;

    private static final String HOST_NAME_FORMAT = "%s:%s";

    @Override
    public void prepare() {
        // Must happen before startup schedules run, which dereferences agentConfig for every
        // request URL.
        this.agentConfig = Log4xAgentContext.getAgentConfig();
    }

    @Override
    public void startup() {
        applicationRegisterExecutor = Executors
                .newSingleThreadScheduledExecutor(new DefaultNamedThreadFactory("AppAndInstanceRegister"));
        // An initial delay of 0 means the first registration attempt happens immediately.
        // Exceptions the wrapper catches are passed to the callback below, which logs them with
        // the stack trace.
        applicationRegisterFuture = applicationRegisterExecutor
                .scheduleAtFixedRate(new RunnableWithExceptionProtection(this, new RunnableWithExceptionProtection
                        .CallbackWhenException() {
                    @Override
                    public void handle(Exception t) {
                        Logger.error("unexpected exception.", t);
                    }
                }), 0, 10, TimeUnit.SECONDS);
    }

    @Override
    public void onComplete() {

    }

    @Override
    public void shutdown() {
        // cancel(true) interrupts a run in progress. The executor is then shut down before the
        // HTTP client is closed, so no new run starts against a closed client.
        applicationRegisterFuture.cancel(true);
        applicationRegisterExecutor.shutdown();
        HttpClientProxy.close();
    }

    @Override
    public void run() {
        // Both names being non-blank is the signal that both registrations succeeded, so only the
        // heartbeat path runs.
        if(!StringUtils.isBlank(Log4xShareConfig.Agent.APPLICATION_NAME)
                && !StringUtils.isBlank(Log4xShareConfig.Agent.APP_NAME)){
            // 心跳
            Map<String, String> appMap = new HashMap<>();
            appMap.put("appId", Log4xShareConfig.Agent.APP_ID);
            // Epoch milliseconds at send time.
            appMap.put("heartbeatTime",String.valueOf(System.currentTimeMillis()));
            try {
                // On failure only the message is logged and no state changes, so the next tick
                // simply sends another heartbeat.
                HttpClientProxy.sendGetRequest(agentConfig.getProperty("log4x.agent.app.heartbeat"), appMap);
            } catch (Exception e) {
                Logger.error("app heartbeat failure! exception: " + e.getMessage());
            }
        }else{
            // The application is registered before the app instance because the instance request
            // carries APPLICATION_NAME.
            if (StringUtils.isBlank(Log4xShareConfig.Agent.APPLICATION_NAME)) {
                // Each value comes from a property or the environment, with a fixed default when
                // neither is set.
                Log4xShareConfig.Agent.APPLICATION_TYPE = StringUtils.getPropertyOrEnv("log4x.agent.appType", "DEFAULT_TYPE");
                Log4xShareConfig.Agent.APPLICATION_NAME = StringUtils.getPropertyOrEnv("log4x.agent.appName", "DEFAULT_APPLICATION_NAME");
                String logicType = StringUtils.getPropertyOrEnv("log4x.application.logicType", "real");
                Map<String, String> applicationMap = new HashMap<>();
                applicationMap.put("applicationName", Log4xShareConfig.Agent.APPLICATION_NAME);
                applicationMap.put("applicationType", Log4xShareConfig.Agent.APPLICATION_TYPE);
                applicationMap.put("logicType", logicType);
                try {
                    HttpClientProxy.sendGetRequest(agentConfig.getProperty("log4x.agent.application.register"), applicationMap);
                } catch (Exception e) {
                    Logger.error("application register failure! exception: " + e.getMessage());
                    // 注册失败时下次再注册
                    Log4xShareConfig.Agent.APPLICATION_NAME = "";
                }
            }

            if (StringUtils.isBlank(Log4xShareConfig.Agent.APP_NAME)) {
                // APP_ID falls back to a fresh UUID on each attempt, so an instance whose
                // registration failed gets a new id on the retry unless dockerId is configured.
                Log4xShareConfig.Agent.APP_NAME = StringUtils.getPropertyOrEnv("appName", RuntimeUtils.getCurrServerName());
                Log4xShareConfig.Agent.APP_ID = StringUtils.getPropertyOrEnv("dockerId", UUIDFactory.createUUID());

                String hostName = null;
                String confHostName = StringUtils.getPropertyOrEnv("hostName");
                // Only a null result falls through to IP and port; a configured empty string is
                // used as the host name.
                if (confHostName != null) {
                    hostName = confHostName;
                } else {
                    String hostIp = RuntimeUtils.getHostIp();
                    String port = RuntimeUtils.getPORT();
                    hostName = StringUtils.isNotBlank(port) ? String.format(HOST_NAME_FORMAT, hostIp, port) : hostIp;
                }

                Map<String, String> envMap = System.getenv();
                // The whole process environment is serialized into one JSON request parameter.
                String envJson = JSON.toJSONString(envMap);
                String jvm = System.getProperty("java.runtime.version");
                String osVersion = System.getProperty("os.name") + " " + System.getProperty("os.version");
                String agentVersion = "V4";

                Map<String, String> appMap = new HashMap<>();
                appMap.put("applicationName", Log4xShareConfig.Agent.APPLICATION_NAME);
                appMap.put("appId", Log4xShareConfig.Agent.APP_ID);
                appMap.put("appName", Log4xShareConfig.Agent.APP_NAME);
                appMap.put("hostName", hostName);
                appMap.put("envJson", envJson);
                appMap.put("jvm", jvm);
                appMap.put("osVersion", osVersion);
                appMap.put("agentVersion", agentVersion);
                try {
                    // Sends every entry of appMap as a parameter of the registration request.
                    HttpClientProxy.sendGetRequest(agentConfig.getProperty("log4x.agent.app.register"), appMap);
                } catch (Exception e) {
                    Logger.error("app register failure! exception: " + e.getMessage());
                    // 注册失败时下次再注册
                    Log4xShareConfig.Agent.APP_NAME = "";
                }
            }
        }
    }
}
