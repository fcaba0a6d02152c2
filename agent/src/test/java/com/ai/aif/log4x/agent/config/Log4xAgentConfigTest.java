package com.ai.aif.log4x.agent.config;

import com.ai.aif.log4x.agent.trans.TransformClassInfo;
import com.ai.aif.log4x.agent.trans.TransformMethodInfo;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.util.List;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/**
 * Reads the XML form of the agent config from a stream, with no file behind it.
 */
public class Log4xAgentConfigTest {

    @Test
    public void loadsPropertiesAndTransformClassesFromXml() throws Exception {
        String xml = "<configuration>"
                + "<property><name>log4x.agent.transform.tag</name><value>demo</value></property>"
                + "<transform tag=\"demo\">"
                + "<class name=\"demo.Greeter\" adapter=\"TimeTrackingAdapter\" trans=\"true\">"
                + "<method header=\"public String hello(String name)\" trans=\"true\"/>"
                + "<method header=\"public int parseAge(String text)\"/></class>"
                + "<class name=\"demo.Worker\" trans=\"false\"><method header=\"public void work(long millis)\"/></class>"
                + "</transform></configuration>";
        Log4xAgentConfig config = new Log4xAgentConfig();
        config.loadResourceXMLStream(new ByteArrayInputStream(xml.getBytes(StandardCharsets.UTF_8)));

        assertEquals("demo", config.getProperty("log4x.agent.transform.tag"));
        List<TransformClassInfo> classes = config.getTransformClassList("demo");
        // Worker has trans="false", so only Greeter is listed for tag demo.
        assertEquals(1, classes.size());
        TransformClassInfo greeter = classes.get(0);
        assertEquals("demo.Greeter", greeter.getClassName());
        assertEquals("TimeTrackingAdapter", greeter.getAdapterClass());
        List<TransformMethodInfo> methods = greeter.getMethods();
        assertEquals(2, methods.size());
        assertEquals("public String hello(String name)", methods.get(0).getMethodHeader());
        assertEquals("public int parseAge(String text)", methods.get(1).getMethodHeader());
        // A method with no trans attribute counts as needing transformation.
        assertTrue(methods.get(0).isNeedtrans() && methods.get(1).isNeedtrans());
    }
}
