/*
 * Everything here is static and set up once per JVM by the static block, which runs when a test
 * first reads URL or calls a method. All tests therefore share one service, one JENKINS_HOME and
 * one saved configuration. build and assertLog let tests run a step and check its log, while
 * descriptor and options serve the form tests.
 */
package io.jenkins.plugins;

import static org.junit.jupiter.api.Assertions.assertTrue;

import coreservice.CoreServiceStandIn;

import hudson.AbortException;
import hudson.ExtensionList;
import hudson.FilePath;
import hudson.Launcher;
import hudson.model.Descriptor;
import hudson.model.Run;
import hudson.model.TaskListener;
import hudson.util.ListBoxModel;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.PrintStream;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import jenkins.tasks.SimpleBuildStep;

/**
 * Does the host's part for the tests: the core service stand-in on a free port, JENKINS_HOME in a temporary folder,
 * the connection configured as on the global configuration page, descriptors looked up as Jenkins does.
 */
final class Host {

    static final String URL;
    /**
     * This is a compile-time constant, so reading only WEB_URL does not run the static block;
     * reading URL or calling a method does.
     */
    static final String WEB_URL = "http://web.example";

    static {
        try {
            // JENKINS_HOME must be set before GlobalPluginConfiguration.get(), so the settings
            // saved below land in the temporary folder.
            System.setProperty("JENKINS_HOME", Files.createTempDirectory("jenkins-home").toString());
            URL = "http://localhost:" + CoreServiceStandIn.start(0, new File("stubs/core-service.json")).getAddress().getPort();
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        GlobalPluginConfiguration configuration = GlobalPluginConfiguration.get();
        configuration.setUrl(URL);
        configuration.setWebUrl(WEB_URL);
        configuration.setUser("jenkins");
        configuration.setPassword("secret");
    }

    private Host() {
    }

    @SuppressWarnings("unchecked")
    static <T extends Descriptor<?>> T descriptor(Class<?> describable) {
        // The cast is unchecked: a caller that asks for the wrong descriptor type fails with
        // ClassCastException where the result is assigned.
        return (T) Descriptor.findByDescribableClassName(ExtensionList.lookup(Descriptor.class), describable.getName());
    }

    /** Runs a build step as a build does and returns its log, which ends as Jenkins's does. */
    static String build(SimpleBuildStep step, Map<String, String> environment) throws Exception {
        ByteArrayOutputStream log = new ByteArrayOutputStream();
        PrintStream logger = new PrintStream(log, true);
        // The lambda supplies getLogger, so the step's output and listener.error both write into
        // the same buffer.
        TaskListener listener = () -> logger;
        try {
            step.perform(new Run<>(environment), new FilePath(new File(".")), new Launcher(), listener);
            listener.getLogger().println("Finished: SUCCESS");
        } catch (AbortException e) {
            listener.error(e.getMessage());
            listener.getLogger().println("Finished: FAILURE");
        }
        return log.toString();
    }

    static void assertLog(String log, String... lines) {
        for (String line : lines) {
            // The expected text must end a log line, though other text may come before it on that
            // line.
            assertTrue(log.contains(line + System.lineSeparator()), () -> "'" + line + "' not in:\n" + log);
        }
    }

    static List<String> options(ListBoxModel model) {
        return model.stream().map(o -> o.name + " = " + o.value).collect(Collectors.toList());
    }
}
