package com.ai.aif.log4x.agent.remote;

import com.ai.aif.log4x.Log4xShareConfig;
import com.ai.aif.log4x.agent.Log4xAgentContext;
import com.ai.aif.log4x.agent.Log4xTransformer;
import com.ai.aif.log4x.agent.boot.BootServiceManager;
import com.ai.aif.log4x.agent.config.Log4xAgentConfig;
import com.ai.aif.log4x.agent.util.HttpClientProxy;
import com.ai.aif.log4x.agent.util.StringUtils;
import com.ai.aif.log4x.server.Log4xServerStub;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.PrintStream;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Collections;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

/**
 * Registration and heartbeat against the log4x server stand-in, and the rules that they rest on.
 */
public class AppAndInstanceRegisterTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private HttpServer server;

    private String url;

    @Before
    public void startServer() throws IOException {
        // Resets these static fields so that a name from an earlier test cannot show up in the
        // registration lines.
        Log4xShareConfig.Agent.APPLICATION_NAME = "";
        Log4xShareConfig.Agent.APP_NAME = "";
        // Port 0 lets the system pick a free port.
        server = Log4xServerStub.start(0);
        url = "http://127.0.0.1:" + server.getAddress().getPort();
    }

    @After
    public void stopServer() {
        server.stop(0);
    }

    @Test
    public void bootedServiceRegistersThenSendsHeartbeats() throws Exception {
        File config = folder.newFile("log4x-agent.json");
        Files.write(config.toPath(), ("{\"log4x.agent.application.register\":\"" + url + "/application/register\","
                + "\"log4x.agent.app.register\":\"" + url + "/app/register\","
                + "\"log4x.agent.app.heartbeat\":\"" + url + "/app/heartbeat\"}").getBytes(StandardCharsets.UTF_8));
        // The constructor alone sets the agent context's config, which the boot services read.
        // init() is not needed here.
        new Log4xTransformer(new Log4xAgentConfig(config.getAbsolutePath()));
        // Expected back as applicationName=register-test.
        System.setProperty("log4x.agent.appName", "register-test");
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        PrintStream stdout = System.out;
        System.setOut(new PrintStream(out, true));
        try {
            BootServiceManager.INSTANCE.boot();
            // Polls up to 150 times 100 ms, which is 15 seconds, until the heartbeat line appears.
            for (int i = 0; i < 150 && !out.toString().contains("/app/heartbeat"); i++) {
                Thread.sleep(100);
            }
        } finally {
            // Runs in finally so the scheduled services stop even when the wait fails.
            BootServiceManager.INSTANCE.shutdown();
            System.setOut(stdout);
            System.clearProperty("log4x.agent.appName");
        }

        String appId = Log4xShareConfig.Agent.APP_ID;
        String[] lines = out.toString().split("\n");
        // Expects registration of the application, then the instance, then the heartbeat, each
        // with its parameters in name order.
        assertEquals("/application/register 200 applicationName=register-test applicationType=DEFAULT_TYPE "
                + "logicType=real", lines[0]);
        assertTrue(lines[1], lines[1].startsWith("/app/register 200 agentVersion=V4 appId=" + appId + " appName="));
        assertTrue(lines[1], lines[1].contains(" applicationName=register-test envJson={") && lines[1].contains(" hostName="));
        assertTrue(lines[1], lines[1].contains(" jvm=" + System.getProperty("java.runtime.version") + " osVersion="));
        assertTrue(lines[2], lines[2].startsWith("/app/heartbeat 200 appId=" + appId + " heartbeatTime="));
    }

    @Test
    public void failedRegistrationIsSentAgainOnTheNextRun() throws Exception {
        // Binding and closing gives a port with nothing listening, so connections to it are
        // refused.
        ServerSocket socket = new ServerSocket(0);
        socket.close();
        // Built without a file; the config is taken back from the context and set by hand.
        new Log4xTransformer(new Log4xAgentConfig());
        Log4xAgentConfig config = Log4xAgentContext.getAgentConfig();
        config.setProperty("log4x.agent.application.register", "http://127.0.0.1:" + socket.getLocalPort() + "/application/register");
        config.setProperty("log4x.agent.app.register", "http://127.0.0.1:" + socket.getLocalPort() + "/app/register");
        AppAndInstanceRegister register = new AppAndInstanceRegister();
        register.prepare();
        // This run fails to connect and must not throw. The test expects the next run to register
        // again.
        register.run();

        config.setProperty("log4x.agent.application.register", url + "/application/register");
        config.setProperty("log4x.agent.app.register", url + "/app/register");
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        PrintStream stdout = System.out;
        System.setOut(new PrintStream(out, true));
        try {
            register.run();
        } finally {
            System.setOut(stdout);
        }
        assertTrue(out.toString(), out.toString().contains("/application/register 200 applicationName="));
        assertTrue(out.toString(), out.toString().contains("/app/register 200 agentVersion="));
    }

    @Test
    public void sendGetRequestThrowsOnErrorStatusAndUnreachableServer() throws Exception {
        // "a b" must arrive URL-encoded for the server to answer ok.
        assertEquals("ok", HttpClientProxy.sendGetRequest(url + "/app/register", Collections.singletonMap("appId", "a b")));
        try {
            // The server answers 404 for an unknown appId.
            HttpClientProxy.sendGetRequest(url + "/app/heartbeat", Collections.singletonMap("appId", "unknown"));
            fail("404 must throw");
        } catch (IOException e) {
            assertTrue(e.getMessage(), e.getMessage().contains("404"));
        }
        ServerSocket socket = new ServerSocket(0);
        socket.close();
        try {
            HttpClientProxy.sendGetRequest("http://127.0.0.1:" + socket.getLocalPort() + "/app/heartbeat", null);
            fail("an unreachable server must throw");
        } catch (IOException expected) {
        }
    }

    @Test
    public void getPropertyOrEnvPrefersPropertyThenEnvironmentThenDefault() {
        // Borrows any non-blank environment variable, so no setup is needed. A property set to the
        // same key overrides it, and a blank property falls through to the environment.
        String envKey = System.getenv().entrySet().stream().filter(e -> StringUtils.isNotBlank(e.getValue()))
                .findFirst().get().getKey();
        System.setProperty(envKey, "from property");
        try {
            assertEquals("from property", StringUtils.getPropertyOrEnv(envKey, "default"));
            System.setProperty(envKey, " ");
            assertEquals(System.getenv(envKey), StringUtils.getPropertyOrEnv(envKey, "default"));
        } finally {
            System.clearProperty(envKey);
        }
        // The key is taken to be unset both as a property and as an environment variable.
        assertEquals("default", StringUtils.getPropertyOrEnv("log4x.test.unset.key", "default"));
    }
}
