/*
 * Runs an existing workflow of a workflow template on the core server as a build step and waits
 * for it to complete. Both fields are set once in the constructor. perform resolves the template
 * first, because workflow operations are obtained per template, then resolves the workflow and
 * executes it. Unlike the template steps, it sends no parameters and never reads the build
 * environment. The descriptor validates both fields and fills the workflow dropdown from the
 * chosen template.
 */
package io.jenkins.plugins;

import com.thoughtworks.xstream.annotations.XStreamAliasType;

import de.ubs.xdm3.core.rest.client.api.CoreOperations;
import de.ubs.xdm3.core.rest.client.api.WorkflowOperations;
import de.ubs.xdm3.core.rest.client.api.WorkflowTemplateOperations;
import de.ubs.xdm3.core.rest.resource.ExecutionResource;
import de.ubs.xdm3.core.rest.resource.WorkflowResource;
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
import io.jenkins.plugins.util.ListModelUtils;

import javax.annotation.Nonnull;

import lombok.Getter;

import org.apache.commons.lang.StringUtils;
import org.kohsuke.stapler.DataBoundConstructor;
import org.kohsuke.stapler.QueryParameter;
import org.springframework.web.client.HttpClientErrorException;

/**
 * {@link AbstractRunStep} for running a {@link Workflow}.
 */
@XStreamAliasType("RunWorkflowStep")
public class RunWorkflowStep extends AbstractRunStep {

  /**
   * The value picked in the template dropdown; it also decides which workflows the descriptor
   * offers.
   */
  @Getter
  private final String workflowTemplate;

  @Getter
  private final String workflow;

  /**
   * Both values are bound at construction, and with no setters and final fields they stay fixed
   * afterwards.
   */
  @DataBoundConstructor
  public RunWorkflowStep(
      String workflowTemplate,
      String workflow) {
    this.workflowTemplate = workflowTemplate;
    this.workflow = workflow;
  }

  @Override
  public void perform(
      @Nonnull Run<?, ?> run,
      @Nonnull FilePath filePath,
      @Nonnull Launcher launcher,
      @Nonnull TaskListener taskListener) throws AbortException {
    CoreOperations coreOperations = CoreUtils.createCoreOperations();
    WorkflowTemplateOperations workflowTemplateOperations = coreOperations.workflowTemplateOperations();
    WorkflowTemplateResource workflowTemplateResource = coreOperations.find(workflowTemplate,
        WorkflowTemplateResource.class);
    // Workflow operations are scoped to the resolved template, so the template lookup has to come
    // before the execute call.
    WorkflowOperations workflowOperations = workflowTemplateOperations.workflowOperations(workflowTemplateResource);
    WorkflowResource workflowResource = coreOperations.find(workflow, WorkflowResource.class);

    String message = String.format("Run workflow '%s' of template '%s'",
        workflowResource.getDisplayName(),
        workflowTemplateResource.getDisplayName());
    taskListener.getLogger().println(message);

    try {
      // Starts the workflow with no overrides; the returned execution is what the base class
      // prints and waits on.
      ExecutionResource taskExecutionResource = workflowOperations.execute(workflowResource);
      printExecutionUrl(taskListener, taskExecutionResource);
      waitForCompletion(taskExecutionResource, coreOperations, taskListener);
    } catch (HttpClientErrorException e) {
      // Only HTTP client errors are routed to the shared handler; other runtime failures leave
      // perform.
      handleExecutionException(taskListener, e);
    }
  }

  @Extension
  public static class DescriptorImpl extends AbstractBuildStepDescriptor {

    /**
     * An empty value gives a warning-level message rather than an error.
     */
    public FormValidation doCheckWorkflowTemplate(@QueryParameter String workflowTemplate) {
      if (StringUtils.isEmpty(workflowTemplate)) {
        return FormValidation.warning("Please choose a workflow template.");
      }
      return FormValidation.ok();
    }

    public FormValidation doCheckWorkflow(@QueryParameter String workflow) {
      if (StringUtils.isEmpty(workflow)) {
        return FormValidation.warning("Please choose a workflow.");
      }
      return FormValidation.ok();
    }

    /**
     * Receives the workflowTemplate form value, so the workflow list follows the template
     * currently selected.
     */
    public ListBoxModel doFillWorkflowItems(@QueryParameter("workflowTemplate") String workflowTemplateUrl) {
      return ListModelUtils.getWorkflows(workflowTemplateUrl);
    }

    public ListBoxModel doFillWorkflowTemplateItems() {
      return ListModelUtils.getWorkflowTemplates();
    }

    @Override
    public String getDisplayName() {
      return "Run XDM workflow";
    }
  }
}
