/*
 * Starts the agent when it is given as a JVM option. premain builds an Agent, whose constructor
 * loads agent/config.properties through the agent class loader and prints one property. premain
 * then registers a Log4xTransformer with retransformation allowed.
 */
package com.ai.aif.log4x.agent.monitor;

import com.ai.aif.log4x.agent.Log4xAgent;
import com.ai.aif.log4x.agent.Log4xTransformer;
import com.ai.aif.log4x.agent.deps.logging.tinylog.Logger;

import java.io.IOException;
import java.io.InputStream;
import java.lang.instrument.Instrumentation;
import java.util.Properties;

public class Agent {

    /**
     * Kept from premain and returned by getInstrumentation.
     */
    private final Instrumentation inst;

    private Agent(String agentArgs, Instrumentation inst) {
        this.inst = inst;

        init(agentArgs);
    }

    public Instrumentation getInstrumentation() {
        return this.inst;
    }

    /**
     * jvm 参数形式启动，运行此方法
     **/
    public static void premain(String agentArgs, Instrumentation inst) {
        // The new instance is not stored; building it matters only because its constructor runs
        // init.
        new Agent(agentArgs, inst);
        Log4xTransformer transformer = new Log4xTransformer(null);
        // Passing true lets the transformer also act when classes are retransformed.
        inst.addTransformer(transformer, true);
    }

    public void init(String agentArgs) {
        InputStream    input     = Log4xAgent.getClassLoader().getResourceAsStream("agent/config.properties");
        Properties          props = new Properties();
        // A missing resource leaves props empty, so the print below shows null.
        if (input != null) {
            try {
                props.load(input);
                input.close();
            } catch (IOException e) {
                Logger.error(e);
            }
        }
        System.out.println(props.getProperty("name1"));
    }

}
