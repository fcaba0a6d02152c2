package com.ai.aif.log4x.agent;

import com.ai.aif.log4x.Log4xManager;
import com.example.demo.DemoMain;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/**
 * The built agent jars, each copied into a folder with the example's log4x-agent.json beside it, started
 * with -javaagent on the example application and the log4x client stand-in.
 */
public class AgentIT {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    @Test
    public void agentTracesTheExample() throws Exception {
        String output = runExample("log4x-agent.jar", DemoMain.class.getName());

        assertTrue(output, output.contains("Log4x Agent startup and set transformer complete"));
        assertTrue(output, output.contains("log4x trace INVOKE c.e.demo.Greeter.hello success=true"));
        assertTrue(output, output.contains("log4x trace INVOKE c.e.demo.Greeter.parseAge success=false"));
        // Counts occurrences: the output split on the text has one more piece than there are
        // matches. The dots are regex wildcards.
        assertEquals(output, 1, output.split("c.e.demo.Worker.work success=true").length - 1);
        // A tab followed by "at " would mean a stack trace was printed.
        assertFalse(output, output.contains("\tat "));
    }

    @Test
    public void preloadUnderALoaderThatIsNotParallelCapableTransforms() throws Exception {
        // Puts the test classes first on the class path so that SerialLoaderMain itself can be
        // found.
        String output = runExample("log4x-agent.jar", SerialLoaderMain.class.getName(),
                SerialLoaderMain.class.getProtectionDomain().getCodeSource().getLocation().getPath());

        assertEquals(output, 1, output.split("c.e.demo.Worker.work success=true").length - 1);
    }

    @Test
    public void monitorAgentPrintsName1AndTraces() throws Exception {
        File properties = new File(folder.getRoot(), "cp/agent/config.properties");
        properties.getParentFile().mkdirs();
        Files.write(properties.toPath(), "name1=monitor of log4x".getBytes(StandardCharsets.UTF_8));

        // The class path entry is the folder holding agent/config.properties, so that file is read
        // as the resource agent/config.properties.
        String output = runExample("log4x-agent-monitor.jar", DemoMain.class.getName(), properties.getParentFile().getParent());

        assertTrue(output, output.startsWith("monitor of log4x"));
        assertTrue(output, output.contains("log4x trace INVOKE c.e.demo.Greeter.hello success=true"));
    }

    /**
     * Needs the agent jars already built under target. Extra class path entries come before the
     * example and Log4xManager locations.
     */
    private String runExample(String agentJar, String mainClass, String... classPath) throws Exception {
        File agentDir = folder.newFolder("log4x agent");
        Files.copy(Paths.get("target", agentJar), new File(agentDir, agentJar).toPath());
        Files.copy(Paths.get("..", "example", "log4x-agent.json"), new File(agentDir, "log4x-agent.json").toPath());
        List<String> cp = new ArrayList<String>(Arrays.asList(classPath));
        cp.add(DemoMain.class.getProtectionDomain().getCodeSource().getLocation().getPath());
        cp.add(Log4xManager.class.getProtectionDomain().getCodeSource().getLocation().getPath());

        // The --add-exports and --add-opens flags exist only from JDK 9 on, so an older java.home
        // rejects them.
        Process java = new ProcessBuilder(System.getProperty("java.home") + "/bin/java",
                "--add-exports", "java.base/sun.security.action=ALL-UNNAMED", "--add-opens", "java.base/java.lang=ALL-UNNAMED",
                "-javaagent:" + new File(agentDir, agentJar), "-cp", String.join(File.pathSeparator, cp),
                mainClass).redirectErrorStream(true).start();
        InputStream in = java.getInputStream();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] b = new byte[4096];
        // Output is read to the end before waitFor, so the child never blocks on a full pipe.
        for (int n; (n = in.read(b)) != -1; ) {
            out.write(b, 0, n);
        }
        // Gives the child 30 seconds. A nonzero exit fails the test with the full output as the
        // message.
        assertTrue(java.waitFor(30, TimeUnit.SECONDS));
        assertEquals(out.toString(), 0, java.exitValue());
        return out.toString();
    }

    /**
     * Runs the example in a class loader over the class path that is not parallel capable, as many application
     * servers' loaders are.
     */
    public static class SerialLoaderMain extends URLClassLoader {

        SerialLoaderMain(URL[] urls) {
            // A null parent means the example classes come from this loader, not the application
            // loader. It never registers as parallel capable.
            super(urls, null);
        }

        public static void main(String[] args) throws Exception {
            List<URL> urls = new ArrayList<URL>();
            for (String path : System.getProperty("java.class.path").split(File.pathSeparator)) {
                urls.add(new File(path).toURI().toURL());
            }
            // The URLs come from the -cp that runExample built.
            Class.forName("com.example.demo.DemoMain", true, new SerialLoaderMain(urls.toArray(new URL[0])))
                    .getMethod("main", String[].class).invoke(null, (Object) new String[0]);
        }
    }
}
