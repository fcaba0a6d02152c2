package com.ai.aif.log4x.agent;

import com.ai.aif.log4x.agent.config.Log4xAgentConfig;
import com.ai.aif.log4x.agent.trans.TransformInfo;
import com.ai.aif.log4x.agent.trans.TransformInfoFactory;
import com.ai.aif.log4x.agent.trans.adapter.impl.BaseJavassistAdapter;
import com.example.demo.Greeter;
import com.example.demo.Greeting;
import com.example.demo.Worker;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.io.ObjectStreamClass;
import java.io.PrintStream;
import java.lang.instrument.IllegalClassFormatException;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

/**
 * The example's classes, transformed by a Log4xTransformer built from a config file as the agent builds it.
 */
public class Log4xTransformerTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    /** Standard output, where the log4x client stand-in prints its traces. */
    private final ByteArrayOutputStream out = new ByteArrayOutputStream();

    private final PrintStream stdout = System.out;

    /** The names that the test's class loader was asked for, in order. */
    private final List<String> requested = Collections.synchronizedList(new ArrayList<String>());

    @Before
    public void catchOutput() {
        // Autoflush, so every trace line is in out as soon as it is printed.
        System.setOut(new PrintStream(out, true));
    }

    @After
    public void restoreOutput() {
        System.setOut(stdout);
    }

    @Test
    public void defaultAdapterTracesCallsAndRecordsMissingMethods() throws Exception {
        // The unknown adapter falls back to BaseJavassistAdapter. The missing() header is recorded
        // as a failure without stopping the other methods. Worker has trans false.
        Log4xTransformer transformer = transformer("{'transforms':[{'tag':'','classes':[{'name':'com.example.demo.Greeter',"
                + "'adapter':'NoSuchAdapter','methods':[{'header':'public String hello(String name)'},"
                + "{'header':'public void missing()'},{'header':'public int parseAge(String text)'}]},"
                + "{'name':'com.example.demo.Worker','trans':'false','methods':[{'header':'public void work(long millis)'}]}]}]}");
        Class<?> greeter = load(transformer, Greeter.class);
        Object instance = greeter.newInstance();
        byte[] worker = {1, 2, 3};
        // An untransformed class gets back the very array it was passed, not a copy.
        assertSame(worker, transformer.transform(null, "com/example/demo/Worker", null, null, worker));

        assertEquals("Hello, x", call(instance, "hello", "x"));
        assertTrue(out.toString(), out.toString().contains("log4x trace INVOKE c.e.demo.Greeter.hello success=true"));
        try {
            call(instance, "parseAge", "bad");
            // The traced method must rethrow the exception, not swallow it.
            fail("the exception must reach the caller");
        } catch (InvocationTargetException e) {
            assertTrue(e.getCause() instanceof NumberFormatException);
        }
        assertTrue(out.toString(), out.toString().contains("c.e.demo.Greeter.parseAge success=false"));

        TransformInfo info = TransformInfoFactory.getTransformInfo().get(Greeter.class.getName());
        assertEquals(BaseJavassistAdapter.class.getName(), info.getAdapterClass());
        assertFalse(info.isSuccess());
        assertTrue(info.getMethodInfoString().contains("<public void missing()> : "
                + "com.ai.aif.log4x.agent.deps.javassist.NotFoundException"));
        assertTrue(info.getMethodInfoString().contains("<public String hello(String name)> : OK"));
    }

    @Test
    public void undeclaredExceptionOfAMethodWithThrowsFinishesTheTraceAsFailed() throws Exception {
        // work(-1) throws an unchecked exception. It must still reach the caller and close the
        // trace with success=false.
        Class<?> worker = load(transformer("{'transforms':[{'tag':'','classes':[{'name':'com.example.demo.Worker',"
                + "'methods':[{'header':'public void work(long millis)'}]}]}]}"), Worker.class);
        try {
            worker.getMethod("work", long.class).invoke(worker.newInstance(), -1L);
            fail("the exception must reach the caller");
        } catch (InvocationTargetException e) {
            assertTrue(e.getCause() instanceof IllegalArgumentException);
        }
        assertTrue(out.toString(), out.toString().contains("c.e.demo.Worker.work success=false"));
    }

    @Test
    public void timeTrackingTracesOnlySlowCalls() throws Exception {
        // With threshold 50, the test expects work(1) to stay under the threshold and work(80) to
        // exceed it. Only the slow call prints a trace.
        Class<?> worker = load(transformer("{'transforms':[{'tag':'','classes':[{'name':'com.example.demo.Worker',"
                + "'adapter':'TimeTrackingAdapter','attrs':{'threshold':50,'callType':'SLOW'},"
                + "'methods':[{'header':'public void work(long millis)'}]}]}]}"), Worker.class);
        Object instance = worker.newInstance();

        worker.getMethod("work", long.class).invoke(instance, 1L);
        assertFalse(out.toString(), out.toString().contains("log4x trace"));
        worker.getMethod("work", long.class).invoke(instance, 80L);
        assertTrue(out.toString(), out.toString().contains("log4x trace SLOW c.e.demo.Worker.work success=true"));
    }

    @Test
    public void serializableClassKeepsItsSerialVersionUid() throws Exception {
        Class<?> greeting = load(transformer("{'transforms':[{'tag':'','classes':[{'name':'com.example.demo.Greeting',"
                + "'methods':[{'header':'public String getText()'}]}]}]}"), Greeting.class);

        // The added code must not change the UID, or streams written by the untransformed class
        // would no longer deserialize.
        Field uid = greeting.getDeclaredField("serialVersionUID");
        uid.setAccessible(true);
        assertEquals(ObjectStreamClass.lookup(Greeting.class).getSerialVersionUID(), uid.getLong(null));

        Class<?> reply = load(transformer("{'transforms':[{'tag':'','classes':[{'name':'" + Reply.class.getName() + "',"
                + "'methods':[{'header':'public String toString()'}]}]}]}"), Reply.class);
        // Reply declares no UID, so getDeclaredField succeeds only if the transformer added one
        // equal to the computed default.
        uid = reply.getDeclaredField("serialVersionUID");
        uid.setAccessible(true);
        assertEquals(ObjectStreamClass.lookup(Reply.class).getSerialVersionUID(), uid.getLong(null));
    }

    /**
     * Serializable through its superclass, without a declared serialVersionUID.
     */
    public static class Reply extends Greeting {

        public Reply() {
            super("re");
        }

        @Override
        public String toString() {
            return getText();
        }
    }

    @Test
    public void readsTagFileAndCommentsAndWritesBytecode() throws Exception {
        File classes = folder.newFolder("classes");
        // The classes of tag demo come only from this file beside the main config. The main file's
        // demo entry lists none, and both files carry comments.
        write("log4x-agent-demo.json", "{ /* the classes of tag demo */ 'transforms':[{'tag':'demo','classes':["
                + "{'name':'com.example.demo.Greeter','methods':[{'header':'public String hello(String name)'}]}]}]}");
        Class<?> greeter = load(transformer("{\n// written where the test says\n'log4x.agent.write.bytecode':'true',"
                + "'log4x.agent.write.directory':'" + classes + "',\n'log4x.agent.transform.tag':'demo',"
                + "'transforms':[{'tag':'demo','classes':[]}]}"), Greeter.class);

        call(greeter.newInstance(), "hello", "x");
        assertTrue(out.toString(), out.toString().contains("c.e.demo.Greeter.hello success=true"));
        assertTrue(new File(classes, "com/example/demo/Greeter.class").isFile());
    }

    @Test
    public void createsAdditionClassesAndSkipsUnknownCreators() throws Exception {
        // The unknown creator is skipped, and HelloCreator still runs. Class.forName then finds
        // the created class from the test's loader.
        transformer("{'additions':['NoSuchCreator','HelloCreator']}");

        assertEquals("hello", Class.forName("com.ai.aif.log4x.agent.addition.dynamic.Hello")
                .getMethod("greet").invoke(null));
    }

    @Test
    public void preloadsClassesInTheConfiguredOrder() throws Exception {
        // Order 2 names a class that does not exist. The test expects it to be requested anyway
        // and the preload to go on with order 3.
        load(transformer("{'log4x.javassist.load.order.1':'com.example.demo.Worker',"
                + "'log4x.javassist.load.order.2':'com.example.NoSuch','log4x.javassist.load.order.3':'com.example.demo.Greeting',"
                + "'transforms':[{'tag':'','classes':[{'name':'com.example.demo.Greeter'}]}]}"), Greeter.class);

        // The first request is Greeter itself. The preloads follow in their configured order, made
        // while Greeter is transformed.
        assertEquals(Arrays.asList(Greeter.class.getName(), Worker.class.getName(), "com.example.NoSuch",
                Greeting.class.getName()), requested.subList(0, 4));
    }

    private Log4xTransformer transformer(String json) throws Exception {
        Log4xTransformer transformer = new Log4xTransformer(
                new Log4xAgentConfig(write("log4x-agent.json", json).getAbsolutePath()));
        transformer.init();
        return transformer;
    }

    private File write(String name, String json) throws Exception {
        File file = new File(folder.getRoot(), name);
        // Every single quote becomes a double quote, so the JSON passed here cannot contain a
        // literal single quote.
        Files.write(file.toPath(), json.replace('\'', '"').getBytes(StandardCharsets.UTF_8));
        return file;
    }

    private Object call(Object instance, String method, String arg) throws Exception {
        return instance.getClass().getMethod(method, String.class).invoke(instance, arg);
    }

    /**
     * Defines the class, in a loader of its own, from the bytes that the transformer returns for it.
     */
    private Class<?> load(final Log4xTransformer transformer, final Class<?> original) throws Exception {
        // The resource name is relative to the class's package. For Reply it is
        // Log4xTransformerTest$Reply.class.
        InputStream in = original.getResourceAsStream(original.getName().substring(original.getName().lastIndexOf('.') + 1) + ".class");
        final ByteArrayOutputStream raw = new ByteArrayOutputStream();
        byte[] b = new byte[4096];
        for (int n; (n = in.read(b)) != -1; ) {
            raw.write(b, 0, n);
        }
        // Only the original is defined here, so each call gives a fresh class even though the
        // test's loader already has one. All other names go to the parent.
        return new ClassLoader(getClass().getClassLoader()) {
            @Override
            protected Class<?> loadClass(String name, boolean resolve) throws ClassNotFoundException {
                // Records every name, including delegated ones, in the order asked.
                requested.add(name);
                if (!name.equals(original.getName())) {
                    return super.loadClass(name, resolve);
                }
                try {
                    // The transformer gets the internal name with slashes, as the JVM passes it.
                    byte[] bytes = transformer.transform(this, name.replace('.', '/'), null,
                            original.getProtectionDomain(), raw.toByteArray());
                    return defineClass(name, bytes, 0, bytes.length);
                } catch (IllegalClassFormatException e) {
                    // A transform failure surfaces as ClassNotFoundException with the cause kept.
                    throw new ClassNotFoundException(name, e);
                }
            }
        }.loadClass(original.getName());
    }
}
