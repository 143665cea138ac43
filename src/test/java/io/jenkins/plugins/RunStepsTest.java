/*
 * Runs each step through Host.build against the service that Host started and checks lines of the
 * returned log, which ends in Finished: SUCCESS or Finished: FAILURE. Each run creates an
 * execution at the service and waits on its status at the polling interval, so most tests last
 * about one run of an execution. All tests share one service and its numbering of executions.
 */
package io.jenkins.plugins;

import static io.jenkins.plugins.Host.URL;
import static io.jenkins.plugins.Host.WEB_URL;
import static io.jenkins.plugins.Host.assertLog;
import static io.jenkins.plugins.Host.build;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import hudson.model.Items;

import io.jenkins.plugins.util.CoreUtils;

import java.util.List;
import java.util.Map;
import java.util.concurrent.FutureTask;

import org.junit.jupiter.api.Test;

/** The steps' perform against the core service stand-in, whose executions run for two seconds. */
class RunStepsTest {

    private static final String MASK = URL + "/task-templates/mask";
    private static final String RELEASE = URL + "/workflow-templates/release";

    /**
     * A one-second polling interval keeps the tests short, and a timeout of 60 leaves room for the
     * run; only timeoutFailsTheBuild lowers it.
     */
    private static <T extends AbstractRunStep> T quick(T step) {
        step.setPollingInterval(1);
        step.setTimeout(60);
        return step;
    }

    private static RunTaskStep runTask(String task, String stages) {
        // Task hrefs follow the service's layout: the template href plus /tasks/ and the task key.
        RunTaskStep step = quick(new RunTaskStep("masking", MASK, MASK + "/tasks/" + task));
        step.setStages(stages);
        return step;
    }

    @Test
    void runTaskPrintsExecutionUrlAndLastStatus() throws Exception {
        String log = build(runTask("nightly", "prepare, mask"), Map.of());
        assertLog(log, "Run task 'Nightly' of template 'Mask customers' with stages = prepare, mask",
                "Task execution finished. Last status = FINISHED", "Finished: SUCCESS");
        // Only the prefix is checked, because execution ids count up across all tests that share
        // the service.
        assertTrue(log.contains("The execution can be viewed at: " + WEB_URL + "/gen/res/executions/"), log);
    }

    @Test
    void stepsWithoutStagesRunTheirTask() throws Exception {
        // Null stages send no stages, so the service finds no unknown stage and the run succeeds.
        assertLog(build(runTask("nightly", null), Map.of()), "Finished: SUCCESS");
        RunTaskTemplateStep step = quick(new RunTaskTemplateStep("masking", MASK));
        assertLog(build(step, Map.of()), "Run task template = Mask customers stages = null", "Finished: SUCCESS");
    }

    @Test
    void failedExecutionPrintsItsErrorAndFailsTheBuild() throws Exception {
        // The service accepts this execution but keeps its error hidden while it runs. The step
        // therefore waits out the full run, then sees status ERROR and the message about export.
        assertLog(build(runTask("nightly", "prepare, export"), Map.of()),
                "ERROR: Unknown stage 'export' of Mask customers", "ERROR: Task execution failed, status = ERROR",
                "Finished: FAILURE");
    }

    @Test
    void forbiddenExecutionPrintsTheMissingPermission() throws Exception {
        // The locked task does not list jenkins as an executor, so the service replies 403 with
        // the type, display name, user and access types, which the step prints.
        assertLog(build(runTask("locked", "mask"), Map.of()),
                "Missing permission on task 'Locked' for user 'jenkins', [EXECUTE]",
                "ERROR: Task execution failed, status = 403 FORBIDDEN", "Finished: FAILURE");
    }

    @Test
    void timeoutFailsTheBuild() throws Exception {
        RunTaskStep step = runTask("nightly", "mask");
        // A timeout of 1 is shorter than the execution's run, so the wait ends while the status is
        // still RUNNING.
        step.setTimeout(1);
        assertLog(build(step, Map.of()), "ERROR: Timeout reached", "Finished: FAILURE");
    }

    @Test
    void abortingTheBuildStopsTheWait() throws Exception {
        FutureTask<String> build = new FutureTask<>(() -> build(runTask("nightly", "mask"), Map.of()));
        Thread executor = new Thread(build);
        executor.start();
        // Half a second in, the execution is still running, so the step is still waiting on it
        // when interrupted.
        Thread.sleep(500);
        executor.interrupt();
        // Host.build logs FAILURE only for AbortException, so the step must turn the interruption
        // into one; get returns the log once the thread ends.
        assertLog(build.get(), "ERROR: Interrupted while waiting for the execution", "Finished: FAILURE");
    }

    @Test
    void runTaskTemplateResolvesParametersFromTheEnvironment() throws Exception {
        RunTaskTemplateStep step = quick(new RunTaskTemplateStep("masking", MASK));
        step.setStages("mask");
        step.setParameters(List.of(new TaskTemplateParameterEntry("rowLimit", "${ROWS}"),
                new TaskTemplateParameterEntry("mode", "fast")));
        // ROWS from the environment replaces the placeholder, while mode is sent as written.
        assertLog(build(step, Map.of("ROWS", "100")),
                "Overwrite task template property 'rowLimit' with value '100'",
                "Overwrite task template property 'mode' with value 'fast'",
                "Run task template = Mask customers stages = mask",
                "Task execution finished. Last status = FINISHED", "Finished: SUCCESS");
    }

    @Test
    void undeclaredVariableStopsTheStep() {
        RunTaskTemplateStep step = quick(new RunTaskTemplateStep("masking", MASK));
        step.setStages("mask");
        step.setParameters(List.of(new TaskTemplateParameterEntry("rowLimit", "${ROWS}")));
        // The missing variable surfaces as a RuntimeException rather than AbortException, so build
        // passes it on and no log is returned.
        RuntimeException e = assertThrows(RuntimeException.class, () -> build(step, Map.of()));
        assertEquals("Variable ROWS of parameter: rowLimit not declared as jenkins environment variable", e.getMessage());
    }

    @Test
    void resolveParametersReplacesEveryPlaceholder() {
        TaskTemplateParameterEntry entry = new TaskTemplateParameterEntry("p", "a${X}b${Y}c${X}");
        // Trace: a${X}b${Y}c${X} becomes a1b${X}c1. Both X placeholders are replaced, and Y's
        // value ${X} is inserted once and not resolved again.
        assertEquals("a1b${X}c1", CoreUtils.resolveParameters(Map.of("X", "1", "Y", "${X}"), entry));
    }

    @Test
    void runWorkflow() throws Exception {
        RunWorkflowStep step = quick(new RunWorkflowStep(RELEASE, RELEASE + "/workflows/daily"));
        assertLog(build(step, Map.of()), "Run workflow 'Daily' of template 'Release'",
                "Task execution finished. Last status = FINISHED", "Finished: SUCCESS");
    }

    @Test
    void runWorkflowTemplateWithParameters() throws Exception {
        RunWorkflowTemplateStep step = quick(new RunWorkflowTemplateStep(RELEASE));
        step.setParameters(List.of(new WorkflowTemplateParameterEntry("target", "${TARGET}")));
        assertLog(build(step, Map.of("TARGET", "prod")),
                "Overwrite workflow template property 'target' with value 'prod'", "Run workflow template = Release",
                "Task execution finished. Last status = FINISHED", "Finished: SUCCESS");
    }

    @Test
    void runTaskExecutionWorkflow() throws Exception {
        // The step takes a workflow template href and runs the template itself, as its log line
        // shows.
        RunTaskExecutionWorkflowStep step = quick(new RunTaskExecutionWorkflowStep(URL + "/workflow-templates/archive"));
        assertLog(build(step, Map.of()), "Run workflow template = Archive",
                "Task execution finished. Last status = FINISHED", "Finished: SUCCESS");
    }

    @Test
    void savedParameterEntryOfTheOldClassNameLoadsAsTaskTemplateParameterEntry() {
        // XStream reads an entry saved under the element name io.jenkins.plugins.ParameterEntry as
        // a TaskTemplateParameterEntry, so such saved steps still load.
        RunTaskTemplateStep step = (RunTaskTemplateStep) Items.XSTREAM2.fromXML("<io.jenkins.plugins.RunTaskTemplateStep>"
                + "<taskTemplate>" + MASK + "</taskTemplate><parameters><io.jenkins.plugins.ParameterEntry>"
                + "<name>mode</name><value>full</value></io.jenkins.plugins.ParameterEntry></parameters>"
                + "</io.jenkins.plugins.RunTaskTemplateStep>");
        TaskTemplateParameterEntry entry = assertInstanceOf(TaskTemplateParameterEntry.class, step.getParameters().get(0));
        assertEquals("full", entry.getValue());
    }
}
