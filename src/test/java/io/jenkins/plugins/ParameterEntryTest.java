/*
 * Looks up the two parameter-entry descriptors and calls their fillers and checks with a template
 * href, which selects the meta info that applies. The value check is walked through its cases: a
 * missing name, a blank value, a value outside the allowed list, wrong booleans, numbers and URLs,
 * and names the template lacks.
 */
package io.jenkins.plugins;

import static io.jenkins.plugins.Host.URL;
import static io.jenkins.plugins.Host.descriptor;
import static io.jenkins.plugins.Host.options;
import static org.junit.jupiter.api.Assertions.assertEquals;

import hudson.util.FormValidation;

import java.util.List;

import org.junit.jupiter.api.Test;

/** The parameter entries' forms: names and values from the chosen template's meta info, and the value checks. */
class ParameterEntryTest {

    private static final String MASK = URL + "/task-templates/mask";
    private static final String RELEASE = URL + "/workflow-templates/release";

    private static void assertValidation(FormValidation.Kind kind, String message, FormValidation validation) {
        assertEquals(kind, validation.kind);
        assertEquals(message, validation.getMessage());
    }

    @Test
    void taskTemplateParameterNamesAndValues() {
        TaskTemplateParameterEntry.TaskTemplateDescriptorImpl form = descriptor(TaskTemplateParameterEntry.class);
        // Names appear with their display names, and each option's value is the parameter name,
        // after the empty entry.
        assertEquals(List.of("-- = ", "Dry run = dryRun", "Mode = mode", "Row limit = rowLimit", "Source connection = source"),
                options(form.doFillNameItems(MASK)));
        // Value items are plain strings, not a ListBoxModel, and keep the service's order: test
        // comes before prod below.
        assertEquals(List.of("fast", "full"), form.doFillValueItems("mode", MASK));
        // A parameter without allowed values gives an empty list.
        assertEquals(List.of(), form.doFillValueItems("rowLimit", MASK));
    }

    @Test
    void taskTemplateParameterValueChecks() {
        TaskTemplateParameterEntry.TaskTemplateDescriptorImpl form = descriptor(TaskTemplateParameterEntry.class);
        assertValidation(FormValidation.Kind.WARNING, "Please select a parameter name", form.doCheckName(""));
        // An empty name is reported even though a value is set, so the name is checked before the
        // value.
        assertValidation(FormValidation.Kind.WARNING, "Please specify a parameter name", form.doCheckValue("", "1", MASK));
        // A value of only spaces counts as empty, so values are trimmed before they are checked.
        assertValidation(FormValidation.Kind.WARNING, "Please specify a parameter value", form.doCheckValue("mode", " ", MASK));
        assertValidation(FormValidation.Kind.ERROR, "slow is not valid here. Please choose a value from the list of possible values.",
                form.doCheckValue("mode", "slow", MASK));
        assertValidation(FormValidation.Kind.ERROR, "Invalid boolean value. Must be true or false", form.doCheckValue("dryRun", "yes", MASK));
        assertValidation(FormValidation.Kind.ERROR, "Must be a number", form.doCheckValue("rowLimit", "ten", MASK));
        assertValidation(FormValidation.Kind.ERROR, "Must be a URL", form.doCheckValue("source", "db", MASK));
        // A name that the template's meta info lacks is an error, not a warning.
        assertValidation(FormValidation.Kind.ERROR, "No meta info entry available for: owner", form.doCheckValue("owner", "me", MASK));
        // A ${ROWS} placeholder passes the number check; it is resolved only when the step runs.
        assertEquals(FormValidation.Kind.OK, form.doCheckValue("rowLimit", "${ROWS}", MASK).kind);
        // Booleans match without regard to case.
        assertEquals(FormValidation.Kind.OK, form.doCheckValue("dryRun", "TRUE", MASK).kind);
        // Spaces around an allowed value are ignored.
        assertEquals(FormValidation.Kind.OK, form.doCheckValue("mode", " full ", MASK).kind);
    }

    @Test
    void workflowTemplateParameters() {
        WorkflowTemplateParameterEntry.WorkflowTemplateDescriptorImpl form = descriptor(WorkflowTemplateParameterEntry.class);
        assertEquals(List.of("-- = ", "Target = target"), options(form.doFillNameItems(RELEASE)));
        assertEquals(List.of("test", "prod"), form.doFillValueItems("target", RELEASE));
        assertValidation(FormValidation.Kind.ERROR, "stage is not valid here. Please choose a value from the list of possible values.",
                form.doCheckValue("target", "stage", RELEASE));
        assertEquals(FormValidation.Kind.OK, form.doCheckValue("target", "prod", RELEASE).kind);
    }
}
