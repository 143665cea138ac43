/*
 * Build step that runs one task of a task template on the core service, optionally limited to
 * named stages, and waits for its execution. The form fields cascade: the task type selects the
 * template list, and the template selects the task list. Template and task are stored as resource
 * URLs that perform resolves. perform starts the task with the parsed stage list, then uses the
 * inherited link printing, polling and client-error handling.
 */
package io.jenkins.plugins;

import com.thoughtworks.xstream.annotations.XStreamAliasType;

import de.ubs.xdm3.core.rest.client.api.CoreOperations;
import de.ubs.xdm3.core.rest.client.api.TaskOperations;
import de.ubs.xdm3.core.rest.client.api.TaskTemplateOperations;
import de.ubs.xdm3.core.rest.resource.ExecutionResource;
import de.ubs.xdm3.core.rest.resource.TaskResource;
import de.ubs.xdm3.core.rest.resource.TaskTemplateResource;

import hudson.AbortException;
import hudson.Extension;
import hudson.FilePath;
import hudson.Launcher;
import hudson.model.Run;
import hudson.model.TaskListener;
import hudson.util.FormValidation;
import hudson.util.ListBoxModel;

import io.jenkins.plugins.util.CoreUtils;
import io.jenkins.plugins.util.ListModelUtils;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import javax.annotation.Nonnull;

import lombok.Getter;

import org.apache.commons.lang.StringUtils;
import org.kohsuke.stapler.DataBoundConstructor;
import org.kohsuke.stapler.DataBoundSetter;
import org.kohsuke.stapler.QueryParameter;
import org.springframework.web.client.HttpClientErrorException;

@XStreamAliasType("RunTaskStep")
public class RunTaskStep extends AbstractRunStep {

    @Getter
    private final String taskType;
    @Getter
    private final String taskTemplate;
    @Getter
    private final String task;
    @Getter
    private String stages;

    @DataBoundConstructor
    public RunTaskStep(final String taskType, final String taskTemplate, final String task) {
        this.taskType = taskType;
        this.taskTemplate = taskTemplate;
        this.task = task;
    }

    @DataBoundSetter
    public void setStages(final String stages) {
        this.stages = stages;
    }

    public void perform(@Nonnull final Run<?, ?> run, @Nonnull final FilePath filePath, @Nonnull final Launcher launcher,
                        @Nonnull final TaskListener taskListener) throws AbortException {

        final CoreOperations coreOperations = CoreUtils.createCoreOperations();

        final TaskTemplateOperations taskTemplateOperations = coreOperations.taskTemplateOperations();
        // taskTemplate and task hold self-link URLs. The template is resolved first because task
        // operations are obtained per template.
        final TaskTemplateResource taskTemplateResource = coreOperations.find(taskTemplate, TaskTemplateResource.class);
        final TaskOperations taskOperations = taskTemplateOperations.taskOperations(taskTemplateResource);
        final TaskResource taskResource = coreOperations.find(task, TaskResource.class);
        // The split is on exactly ', ': 'load, mask' gives two stages, but 'load,mask' stays one
        // name. An empty string yields a single empty stage name, not an empty list.
        final List<String> stageList = stages == null ? Collections.emptyList() : Arrays.asList(stages.split(", "));

        // log information
        final String message = String.format("Run task '%s' of template '%s' with stages = %s",
                taskResource.getDisplayName(), taskTemplateResource.getDisplayName(), stages);
        taskListener.getLogger().println(message);
        // run task
        try {
            final ExecutionResource taskExecutionResource = taskOperations.execute(taskResource, stageList, null);
            printExecutionUrl(taskListener, taskExecutionResource);
            waitForCompletion(taskExecutionResource, coreOperations, taskListener);
        } catch (final HttpClientErrorException e) {
            handleExecutionException(taskListener, e);
        }
    }


    // This indicates to Jenkins that this is an implementation of an extension point.
    @Extension
    public static class DescriptorImpl extends AbstractBuildStepDescriptor {

        public FormValidation doCheckTaskType(@QueryParameter String taskType) {
            if (StringUtils.isEmpty(taskType)) {
                return FormValidation.warning("Please choose a task template type.");
            }
            return FormValidation.ok();
        }

        public FormValidation doCheckTaskTemplate(@QueryParameter String taskTemplate) {
            if (StringUtils.isEmpty(taskTemplate)) {
                return FormValidation.warning("Please choose a task template.");
            }
            return FormValidation.ok();
        }

        public FormValidation doCheckTask(@QueryParameter String task) {
            if (StringUtils.isEmpty(task)) {
                return FormValidation.warning("Please choose a task.");
            }
            return FormValidation.ok();
        }

        /**
         * This only warns, so an empty stages field can still be saved. A null value reaches
         * perform as an empty list.
         */
        public FormValidation doCheckStages(@QueryParameter String stages) {
            if (StringUtils.isEmpty(stages)) {
                return FormValidation.warning("Please specify a stages.");
            }
            return FormValidation.ok();
        }


        /**
         * Stapler passes the current taskTemplate field value, so the task list is rebuilt
         * whenever the template selection changes.
         */
        public ListBoxModel doFillTaskItems(@QueryParameter("taskTemplate") final String taskTemplateUrl) {
            return ListModelUtils.getTasks(taskTemplateUrl);
        }

        /**
         * Likewise keyed on taskType, so changing the type refreshes the template list, which in
         * turn refreshes the tasks.
         */
        public ListBoxModel doFillTaskTemplateItems(@QueryParameter("taskType") final String taskType) {
            return ListModelUtils.getTaskTemplates(taskType);
        }

        public ListBoxModel doFillTaskTypeItems() {
            return ListModelUtils.getTaskTemplateTypes();
        }

        public String getDisplayName() {
            return "Run XDM task";
        }

    }
}
