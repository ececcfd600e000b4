/*
 * Checks the packaged agent end to end by launching separate JVMs: the agent's Initializer run on
 * its own, a Server from the test classes started with the agent via -javaagent, and one started
 * without it that has the agent loaded later through the Attach API. Flow steps go to the server
 * as text lines on its standard input. The tests then assert on the merged console output and on
 * the files the agent writes under a per-test temporary directory, which java() passes to every
 * child JVM as java.io.tmpdir.
 */
package wm.bci;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Writer;
import java.io.OutputStreamWriter;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Properties;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import com.sun.tools.attach.VirtualMachine;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Starts JVMs on the packaged agent jar and the webMethods Integration Server stand-in.
 */
class AgentIT {

    /**
     * Resolved against the working directory, so the jar must already have been built under target
     * when these tests run.
     */
    private static final String AGENT_JAR = Paths.get("target", "utf-agent.jar").toAbsolutePath().toString();
    /**
     * The launched server has only this directory on its class path, so Server and the com.wm
     * classes it uses must be found here.
     */
    private static final String STAND_IN = Paths.get("target", "test-classes").toAbsolutePath().toString();
    private static final String SERVER = "com.wm.app.b2b.server.Server";

    /**
     * Each test gets a fresh directory, so files the agent writes under .utf in one test are never
     * seen by another.
     */
    @TempDir
    Path tmp;

    @Test
    void initializerMainPrintsItsSample() throws Exception {
        // Runs with no agent; all of its output, trimmed, must equal the one sample line.
        Process initializer = java("-cp", AGENT_JAR, "wm.bci.internal.Initializer").start();
        assertEquals("logLevel = FINEST, addSystemStream = true", readAll(initializer).trim());
    }

    @Test
    void agentAtServerStartReportsEveryRewrittenStep() throws Exception {
        // Agent options follow the '=' after the jar path; the level given here is checked in the
        // properties file at the end.
        Process server = java("-javaagent:" + AGENT_JAR + "=log=level=FINE,addSystemStream=true", "-cp", STAND_IN, SERVER)
            .start();
        // Closing the writer ends the server's standard input, so its read loop stops and the
        // process exits; without that, readAll would wait forever.
        try (Writer steps = new OutputStreamWriter(server.getOutputStream(), StandardCharsets.UTF_8)) {
            steps.write("set a 1\ncopy a b\ndelete a\nforeach x,y item\ninvoke svc:invoked\nmapinvoke svc:mapped\n"
                + "retry svc:retried\n");
        }
        String out = readAll(server);

        assertFalse(out.contains("Server classloaders attachment failure"), out);
        // Traced through the steps: a=1, copy gives b=1, delete drops a, foreach sets item to x
        // then y, and the invoke-like steps leave the pipeline alone, giving {b=1, item=y}.
        assertTrue(out.contains("pipeline: {b=1, item=y}"), out);
        // '\w+' matches the hash that the default toString puts after '@'; the regex characters in
        // each pattern are escaped by the caller.
        assertEvent(out, "FlowMapSet@\\w+, \\{a=1\\}, 1, a, ");
        assertEvent(out, "FlowMapCopy@\\w+, a, b, ");
        assertEvent(out, "FlowMapDelete@\\w+, \\{a=1, b=1\\}, a\\]");
        // Looping, map-invoke and retry steps each report a start and an end event.
        assertEvent(out, "FlowMapForEach@\\w+, \\S+, x,y, item, start\\]");
        assertEvent(out, "FlowMapForEach@\\w+, \\S+, x,y, item, end\\]");
        assertEvent(out, "FlowInvoke@\\w+, \\S+, svc:invoked\\]");
        assertEvent(out, "FlowMapInvoke@\\w+, svc:mapped, \\{.*\\}, start\\]");
        assertEvent(out, "FlowMapInvoke@\\w+, svc:mapped, \\{.*\\}, end\\]");
        // The retry step is reported as a FlowState event carrying the FlowRetry as its second
        // element.
        assertEvent(out, "FlowState@\\w+, com.wm.lang.flow.FlowRetry@\\w+, start\\]");
        assertEvent(out, "FlowState@\\w+, com.wm.lang.flow.FlowRetry@\\w+, end\\]");

        // The agent's files sit in .utf under the child's temporary directory: the rewritten class
        // bytes and a properties file named after the process id.
        Path utf = tmp.resolve(".utf");
        assertTrue(Files.exists(utf.resolve("com/wm/lang/flow/FlowMapSet.class")));
        Properties written = new Properties();
        try (BufferedReader in = Files.newBufferedReader(utf.resolve("_bciProp-" + server.pid()))) {
            written.load(in);
        }
        assertEquals("FINE", written.getProperty("Level"));
    }

    @Test
    void agentLoadedIntoARunningServerReportsOnlyLaterSteps() throws Exception {
        // Started without any agent, so the first step must run unreported.
        Process server = java("-D__WmServiceMockBciGlobalFlag=true", "-cp", STAND_IN, SERVER).start();
        BufferedReader out = new BufferedReader(new InputStreamReader(server.getInputStream(), StandardCharsets.UTF_8));
        Writer steps = new OutputStreamWriter(server.getOutputStream(), StandardCharsets.UTF_8);
        steps.write("set before 1\n");
        steps.flush();
        StringBuilder beforeAttach = new StringBuilder();
        String line;
        // Reads up to the 'pipeline: ' line of the first step, so that step has fully run before
        // the agent is attached; the lines kept show that no event was logged for it.
        while ((line = out.readLine()) != null && !line.startsWith("pipeline: ")) {
            beforeAttach.append(line).append('\n');
        }

        // the agent's console log, asked for in the server's per-process properties file
        Path properties = Files.createDirectories(tmp.resolve(".utf")).resolve("_bciProp-" + server.pid());
        // Written before loadAgent; ISO-8859-1 is the charset Properties.load(InputStream)
        // assumes.
        Files.write(properties, "addSystemStreamHandler=true\n".getBytes(StandardCharsets.ISO_8859_1));
        VirtualMachine vm = VirtualMachine.attach(Long.toString(server.pid()));
        try {
            vm.loadAgent(AGENT_JAR);
        } finally {
            // Detaching in finally releases the attach connection even when loadAgent throws.
            vm.detach();
        }
        steps.write("set after 2\n");
        // Closing input lets the server exit, so lines() below reaches the end of the stream.
        steps.close();
        String afterAttach = out.lines().collect(Collectors.joining("\n"));

        assertFalse(beforeAttach.toString().contains("Flow step event"), beforeAttach.toString());
        assertEvent(afterAttach, "FlowMapSet@\\w+, \\{after=2\\}, 2, after, ");
    }

    /**
     * Uses the same JVM as the test run and always puts the temporary directory first; error
     * output is merged into standard output, so one stream carries both the printed pipeline and
     * any log lines.
     */
    private ProcessBuilder java(String... args) {
        List<String> command = new ArrayList<>();
        command.add(Paths.get(System.getProperty("java.home"), "bin", "java").toString());
        command.add("-Djava.io.tmpdir=" + tmp);
        command.addAll(Arrays.asList(args));
        return new ProcessBuilder(command).redirectErrorStream(true);
    }

    /**
     * Blocks until the process closes its output, normally when it exits.
     */
    private static String readAll(Process process) throws IOException {
        try (BufferedReader out = new BufferedReader(new InputStreamReader(process.getInputStream(), StandardCharsets.UTF_8))) {
            return out.lines().collect(Collectors.joining("\n"));
        }
    }

    /**
     * find() matches anywhere in the output; the unescaped dots in the fixed prefix match any
     * character.
     */
    private static void assertEvent(String out, String event) {
        assertTrue(Pattern.compile("Flow step event: \\[com.wm.lang.flow." + event).matcher(out).find(),
            "no event " + event + " in:\n" + out);
    }
}
