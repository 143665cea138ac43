/*
 * Runs a workflow template with optional property overrides as a build step. perform resolves the
 * template on the server and reads the run's environment. It turns each parameter entry into a
 * name-to-value property resolved against that environment and logs each override. It then
 * executes and waits through the shared AbstractRunStep helpers. Only the template is required;
 * parameters come through the setter from the form's repeated WorkflowTemplateParameterEntry rows,
 * whose descriptor reads names and values from the same template.
 */
package io.jenkins.plugins;

import com.thoughtworks.xstream.annotations.XStreamAliasType;

import de.ubs.xdm3.core.rest.client.api.CoreOperations;
import de.ubs.xdm3.core.rest.client.api.WorkflowTemplateOperations;
import de.ubs.xdm3.core.rest.resource.ExecutionResource;
import de.ubs.xdm3.core.rest.resource.WorkflowTemplateResource;

import edu.umd.cs.findbugs.annotations.NonNull;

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

import java.io.IOException;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.logging.Level;
import java.util.stream.Collectors;

import javax.annotation.Nonnull;

import lombok.Getter;
import lombok.Setter;
import lombok.extern.java.Log;

import org.apache.commons.lang.StringUtils;
import org.kohsuke.stapler.DataBoundConstructor;
import org.kohsuke.stapler.DataBoundSetter;
import org.kohsuke.stapler.QueryParameter;
import org.springframework.web.client.HttpClientErrorException;

/**
 * {@link AbstractRunStep} for running a {@link WorkflowTemplate}.
 */
@Log
@XStreamAliasType("RunWorkflowTemplateStep")
public class RunWorkflowTemplateStep extends AbstractRunStep {

  @Getter
  @Setter
  private String workflowTemplate;

  /**
   * Empty by default, so an unset list streams into an empty property map.
   */
  @Getter
  private List<WorkflowTemplateParameterEntry> parameters = new LinkedList<>();

  /**
   * The template is the only required field; the parameters are bound through the setter.
   */
  @DataBoundConstructor
  public RunWorkflowTemplateStep(String workflowTemplate) {
    this.workflowTemplate = workflowTemplate;
  }

  @DataBoundSetter
  public void setParameters(List<WorkflowTemplateParameterEntry> parameters) {
    this.parameters = parameters;
  }

  @Override
  public void perform(
      @Nonnull Run<?, ?> run,
      @Nonnull FilePath filePath,
      @Nonnull Launcher launcher,
      @Nonnull TaskListener taskListener) throws AbortException {
    CoreOperations coreOperations = CoreUtils.createCoreOperations();
    WorkflowTemplateOperations workflowTemplateOperations = coreOperations.workflowTemplateOperations();
    // Resolved first; its display name is logged and it is the target of execute.
    WorkflowTemplateResource workflowTemplateResource = coreOperations.find(workflowTemplate,
        WorkflowTemplateResource.class);
    // Filled separately, so a failed read leaves an empty map instead of ending the step.
    Map<String, String> environmentVariables = new HashMap<>();
    try {
      environmentVariables.putAll(run.getEnvironment(taskListener));
    } catch (IOException e) {
      // An IOException is only logged, and parameters are then resolved against an empty
      // environment.
      log.log(Level.SEVERE, "Failed to fetch jenkins environment variables", e);
    } catch (InterruptedException e) {
      // The interrupt flag is restored before aborting, so callers further up still see the
      // interruption.
      Thread.currentThread().interrupt();
      throw new AbortException("Interrupted while fetching jenkins environment variables");
    }
    // Collectors.toMap throws IllegalStateException on duplicate entry names, so each name may
    // appear only once.
    Map<String, Object> properties = parameters
        .stream()
        .collect(Collectors.toMap(ParameterEntry::getName, pe -> CoreUtils.resolveParameters(environmentVariables,
            pe)));

    // Logs the resolved values, not the raw text typed into the entries.
    for (Entry<String, Object> entry : properties.entrySet()) {
      String propertyMessage = String.format("Overwrite workflow template property '%s' with value '%s'",
          entry.getKey(),
          entry.getValue());
      taskListener.getLogger().println(propertyMessage);
    }
    taskListener.getLogger().printf("Run workflow template = %s%n", workflowTemplateResource.getDisplayName());

    try {
      // Unlike the task template step, no stage list is sent, only the properties.
      ExecutionResource taskExecutionResource = workflowTemplateOperations.execute(workflowTemplateResource,
          properties);
      printExecutionUrl(taskListener, taskExecutionResource);
      waitForCompletion(taskExecutionResource, coreOperations, taskListener);
    } catch (HttpClientErrorException e) {
      // Only HTTP client errors reach the shared handler; other runtime failures leave perform.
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

    public ListBoxModel doFillWorkflowTemplateItems() {
      return ListModelUtils.getWorkflowTemplates();
    }

    @NonNull
    @Override
    public String getDisplayName() {
      return "Run XDM workflow template";
    }
  }
}
