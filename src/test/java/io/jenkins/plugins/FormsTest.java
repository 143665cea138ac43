/*
 * Looks up each run step's descriptor through Host.descriptor and compares its drop-down fillers,
 * flattened by Host.options, and its field checks with what the service's data should give.
 * Fillers that depend on an earlier choice are passed the chosen type key or template href. An
 * empty or null choice yields only the leading empty entry. Warnings are compared by kind and by
 * exact message.
 */
package io.jenkins.plugins;

import static io.jenkins.plugins.Host.URL;
import static io.jenkins.plugins.Host.descriptor;
import static io.jenkins.plugins.Host.options;
import static org.junit.jupiter.api.Assertions.assertEquals;

import hudson.util.FormValidation;

import java.util.List;

import org.junit.jupiter.api.Test;

/** The steps' forms: drop-downs filled from the core service stand-in, sorted, executable ones only; field checks. */
class FormsTest {

    /**
     * Hrefs are built from Host.URL because the service builds every self link from the Host
     * header of the request, that is, from the address the plugin called.
     */
    private static final String MASK = URL + "/task-templates/mask";
    private static final String RELEASE = URL + "/workflow-templates/release";
    /**
     * Used twice: RunWorkflowStep's template list and RunTaskExecutionWorkflowStep's workflow list
     * must be equal, since the latter's workflow field holds a workflow template href.
     */
    private static final List<String> WORKFLOW_TEMPLATES = List.of("-- = ",
            "Archive = " + URL + "/workflow-templates/archive", "Release = " + RELEASE);

    private static void assertWarning(String message, FormValidation validation) {
        assertEquals(FormValidation.Kind.WARNING, validation.kind);
        assertEquals(message, validation.getMessage());
    }

    @Test
    void runTaskForm() {
        RunTaskStep.DescriptorImpl form = descriptor(RunTaskStep.class);
        // Task types give their key as the value, not an href, and that key ("masking", "copy") is
        // what doFillTaskTemplateItems takes.
        assertEquals(List.of("-- = ", "Database copy = copy", "Masking = masking"), options(form.doFillTaskTypeItems()));
        assertEquals(List.of("-- = ", "Anonymize = " + URL + "/task-templates/anonymize", "Mask customers = " + MASK),
                options(form.doFillTaskTemplateItems("masking")));
        // Tasks of a template sit under its href plus /tasks/ and the task key, which is how the
        // service links the members of a collection.
        assertEquals(List.of("-- = ", "Ad hoc = " + MASK + "/tasks/adhoc", "Nightly = " + MASK + "/tasks/nightly"),
                options(form.doFillTaskItems(MASK)));
        // With no template chosen, the list holds only the empty entry.
        assertEquals(List.of("-- = "), options(form.doFillTaskItems("")));
        assertWarning("Please choose a task template type.", form.doCheckTaskType(""));
        assertWarning("Please choose a task template.", form.doCheckTaskTemplate(""));
        assertWarning("Please choose a task.", form.doCheckTask(""));
        // The message is compared exactly as the code prints it, wording included.
        assertWarning("Please specify a stages.", form.doCheckStages(""));
        assertEquals(FormValidation.Kind.OK, form.doCheckTask(MASK + "/tasks/adhoc").kind);
    }

    @Test
    void runTaskTemplateForm() {
        RunTaskTemplateStep.DescriptorImpl form = descriptor(RunTaskTemplateStep.class);
        assertEquals(List.of("-- = ", "Copy schema = " + URL + "/task-templates/copy"), options(form.doFillTaskTemplateItems("copy")));
        assertEquals(List.of("-- = "), options(form.doFillTaskTemplateItems(null)));
        assertWarning("Please choose a task template type.", form.doCheckTaskType(""));
        assertWarning("Please choose a task template.", form.doCheckTaskTemplate(null));
        assertWarning("Please specify a stages.", form.doCheckStages(""));
    }

    @Test
    void runWorkflowForm() {
        RunWorkflowStep.DescriptorImpl form = descriptor(RunWorkflowStep.class);
        assertEquals(WORKFLOW_TEMPLATES, options(form.doFillWorkflowTemplateItems()));
        assertEquals(List.of("-- = ", "Daily = " + RELEASE + "/workflows/daily", "Weekly = " + RELEASE + "/workflows/weekly"),
                options(form.doFillWorkflowItems(RELEASE)));
        assertWarning("Please choose a workflow template.", form.doCheckWorkflowTemplate(""));
        assertWarning("Please choose a workflow.", form.doCheckWorkflow(""));
    }

    @Test
    void runWorkflowTemplateForm() {
        RunWorkflowTemplateStep.DescriptorImpl form = descriptor(RunWorkflowTemplateStep.class);
        assertWarning("Please choose a workflow template.", form.doCheckWorkflowTemplate(""));
        assertEquals(FormValidation.Kind.OK, form.doCheckWorkflowTemplate(RELEASE).kind);
    }

    @Test
    void runTaskExecutionWorkflowForm() {
        RunTaskExecutionWorkflowStep.DescriptorImpl form = descriptor(RunTaskExecutionWorkflowStep.class);
        // The field is named workflow but lists workflow templates, and its check's message names
        // a workflow template too.
        assertEquals(WORKFLOW_TEMPLATES, options(form.doFillWorkflowItems()));
        assertWarning("Please choose a workflow template.", form.doCheckWorkflow(""));
    }

    @Test
    void timeoutAndPollingIntervalChecks() {
        // The timeout and polling checks sit on AbstractBuildStepDescriptor, so any step's
        // descriptor serves. The generic return type of Host.descriptor lets the result be
        // assigned to that base type.
        AbstractBuildStepDescriptor form = descriptor(RunWorkflowStep.class);
        assertWarning("The timeout must be a positive number", form.doCheckTimeout(0));
        assertEquals(FormValidation.Kind.OK, form.doCheckTimeout(1).kind);
        assertWarning("The polling interval must be a positive number", form.doCheckPollingInterval(-1));
        // Polling accepts 1 to 1000: -1 fails the positive rule, 1001 fails the upper bound, and
        // 1000 itself passes.
        assertWarning("The polling interval should not be greater than 1000 seconds", form.doCheckPollingInterval(1001));
        assertEquals(FormValidation.Kind.OK, form.doCheckPollingInterval(1000).kind);
    }
}
