/*
 * Deprecated build step that starts a workflow template on the core service and waits for its
 * execution. perform resolves the template from the URL stored in workflow, starts it, and passes
 * the result to the inherited printExecutionUrl and waitForCompletion. The descriptor offers only
 * templates that expose an execute link and warns when none is chosen.
 */
package io.jenkins.plugins;

import com.thoughtworks.xstream.annotations.XStreamAliasType;

import de.ubs.xdm3.core.rest.client.api.CoreOperations;
import de.ubs.xdm3.core.rest.client.api.WorkflowTemplateOperations;
import de.ubs.xdm3.core.rest.resource.ExecutionResource;
import de.ubs.xdm3.core.rest.resource.WorkflowTemplateResource;

import hudson.AbortException;
import hudson.Extension;
import hudson.FilePath;
import hudson.Launcher;
import hudson.model.Run;
import hudson.model.TaskListener;
import hudson.util.FormValidation;
import hudson.util.ListBoxModel;

import io.jenkins.plugins.util.CoreUtils;

import java.util.Comparator;
import java.util.List;

import javax.annotation.Nonnull;

import lombok.Getter;
import lombok.Setter;

import org.apache.commons.lang.StringUtils;
import org.kohsuke.stapler.DataBoundConstructor;
import org.kohsuke.stapler.QueryParameter;

@XStreamAliasType("RunTaskExecutionWorkflowStep")
@Deprecated
public class RunTaskExecutionWorkflowStep extends AbstractRunStep {

    @Setter
    @Getter
    private String workflow;

    @DataBoundConstructor
    public RunTaskExecutionWorkflowStep(final String workflow) {
        this.workflow = workflow;
    }

    public void perform(@Nonnull final Run<?, ?> run, @Nonnull final FilePath filePath, @Nonnull final Launcher launcher,
                        @Nonnull final TaskListener taskListener) throws AbortException {

        final CoreOperations coreOperations = CoreUtils.createCoreOperations();
        // The stored URL is resolved to the full template resource. Its display name is used only
        // for the log line.
        final WorkflowTemplateResource workflowTemplateResource = coreOperations.find(workflow, WorkflowTemplateResource.class);
        taskListener.getLogger().printf("Run workflow template = %s%n", workflowTemplateResource.getDisplayName());

        final WorkflowTemplateOperations workflowTemplateOperations = coreOperations.workflowTemplateOperations();
        final ExecutionResource taskExecutionResource = workflowTemplateOperations.execute(workflowTemplateResource);

        printExecutionUrl(taskListener, taskExecutionResource);
        waitForCompletion(taskExecutionResource, coreOperations, taskListener);
    }

    @Extension // indicates to Jenkins that this is an extension point implementation
    public static class DescriptorImpl extends AbstractBuildStepDescriptor {

        public FormValidation doCheckWorkflow(@QueryParameter String workflow) {
            if (StringUtils.isEmpty(workflow)) {
                return FormValidation.warning("Please choose a workflow template.");
            }
            return FormValidation.ok();
        }

        /**
         * Fills the model of executable workflow templates, sorted by display name.
         *
         * @return model of workflow templates
         */
        public ListBoxModel doFillWorkflowItems() {
            final ListBoxModel items = new ListBoxModel();

            final CoreOperations coreOperations = CoreUtils.createCoreOperations();
            final List<WorkflowTemplateResource> workflows = coreOperations.workflowTemplateOperations().list();
            // The list returned by list() is sorted in place, so it has to be modifiable.
            workflows.sort(Comparator.comparing(WorkflowTemplateResource::getDisplayName));
            // Only templates that carry an execute link are offered. Each is labelled by display
            // name and submits its self link, which perform later resolves.
            workflows.stream().filter(w -> w.getLink("execute").isPresent()).forEach(w -> items.add(w.getDisplayName(), w.getSelfHref()));

            // The '--' entry with an empty value goes first, so nothing is preselected and
            // doCheckWorkflow warns until a choice is made.
            items.add(0, new ListBoxModel.Option("--", ""));
            return items;
        }

        @Override
        public String getDisplayName() {
            return "Run XDM task execution workflow - DEPRECATED";
        }

    }
}
