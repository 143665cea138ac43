/*
 * Runs a task template on the core server as a Jenkins build step and waits for it to finish. The
 * form fills taskType, taskTemplate, stages and the parameter entries through the descriptor.
 * perform then reads the run's environment and resolves each parameter entry against it into a
 * property map. It logs each override, splits the stage string and starts the execution. Printing
 * the execution URL, waiting and handling HTTP client errors come from the AbstractRunStep base,
 * which the other run steps share.
 */
package io.jenkins.plugins;

import com.thoughtworks.xstream.annotations.XStreamAliasType;

import de.ubs.xdm3.core.rest.client.api.CoreOperations;
import de.ubs.xdm3.core.rest.client.api.TaskTemplateOperations;
import de.ubs.xdm3.core.rest.resource.ExecutionResource;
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

import java.io.IOException;
import java.util.Arrays;
import java.util.Collections;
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
 * {@link AbstractRunStep} for running a {@link TaskTemplate}.
 */
@Log
@XStreamAliasType("RunTaskTemplateStep")
public class RunTaskTemplateStep extends AbstractRunStep {

  @Getter
  @Setter
  private String taskType;

  @Getter
  @Setter
  private String taskTemplate;

  /**
   * Stage names separated by a comma and a space; this is optional, and null means no stages are
   * sent.
   */
  @Getter
  private String stages;

  /**
   * Starts empty, so if the setter is never called perform streams an empty list and sends no
   * overrides.
   */
  @Getter
  private List<TaskTemplateParameterEntry> parameters = new LinkedList<>();

  /**
   * Stapler binds the two required fields through this constructor; stages and parameters are
   * optional and arrive through the setters.
   */
  @DataBoundConstructor
  public RunTaskTemplateStep(String taskType, String taskTemplate) {
    this.taskType = taskType;
    this.taskTemplate = taskTemplate;
  }

  @DataBoundSetter
  public void setParameters(List<TaskTemplateParameterEntry> parameters) {
    this.parameters = parameters;
  }

  @DataBoundSetter
  public void setStages(String stages) {
    this.stages = stages;
  }

  @Override
  public void perform(
      @Nonnull Run<?, ?> run,
      @Nonnull FilePath filePath,
      @Nonnull Launcher launcher,
      @Nonnull TaskListener taskListener) throws AbortException {
    // A separate map is filled so that a failed environment read leaves it empty instead of ending
    // the step.
    Map<String, String> environmentVariables = new HashMap<>();
    try {
      environmentVariables.putAll(run.getEnvironment(taskListener));
    } catch (IOException e) {
      // An IOException is only logged, and the step still runs with parameters resolved against an
      // empty environment.
      log.log(Level.SEVERE, "Failed to fetch jenkins environment variables", e);
    } catch (InterruptedException e) {
      // The interrupt flag is restored before aborting, so code further up the stack still sees
      // the interruption.
      Thread.currentThread().interrupt();
      throw new AbortException("Interrupted while fetching jenkins environment variables");
    }

    CoreOperations coreOperations = CoreUtils.createCoreOperations();
    TaskTemplateOperations taskTemplateOperations = coreOperations.taskTemplateOperations();
    // taskTemplate holds the value picked in the form's dropdown, and the server turns it into the
    // full resource.
    TaskTemplateResource taskTemplateResource = coreOperations.find(taskTemplate, TaskTemplateResource.class);

    // Maps each entry name to its value resolved against the environment; Collectors.toMap throws
    // IllegalStateException if two entries share a name.
    Map<String, Object> properties = parameters
        .stream()
        .collect(Collectors.toMap(ParameterEntry::getName, pe -> CoreUtils.resolveParameters(environmentVariables,
            pe)));

    for (Entry<String, Object> entry : properties.entrySet()) {
      String propertyMessage = String.format("Overwrite task template property '%s' with value '%s'",
          entry.getKey(),
          entry.getValue());
      taskListener.getLogger().println(propertyMessage);
    }
    // The raw stages field is printed, so an unset value shows as null.
    taskListener
        .getLogger()
        .printf("Run task template = %s stages = %s%n", taskTemplateResource.getDisplayName(), this.stages);

    // Splits only on a comma followed by a space: "Load, Verify" gives two stages, "Load,Verify"
    // stays a single stage, and an empty string gives one empty stage.
    List<String> stageList = this.stages == null ? Collections.emptyList() : Arrays.asList(this.stages.split(", "));
    try {
      ExecutionResource taskExecutionResource =
          taskTemplateOperations.execute(taskTemplateResource, stageList, properties, null);
      printExecutionUrl(taskListener, taskExecutionResource);
      // Blocks until the server execution ends; an HttpClientErrorException from starting or
      // waiting goes to the shared handler, and other runtime exceptions leave perform.
      waitForCompletion(taskExecutionResource, coreOperations, taskListener);
    } catch (HttpClientErrorException e) {
      handleExecutionException(taskListener, e);
    }
  }

  /**
   * Jenkins form descriptor: doCheck methods validate fields by name, and doFill methods fill the
   * dropdowns.
   */
  @Extension
  public static class DescriptorImpl extends AbstractBuildStepDescriptor {

    /**
     * An empty value gives a warning-level message rather than an error.
     */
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

    public FormValidation doCheckStages(@QueryParameter String stages) {
      if (StringUtils.isEmpty(stages)) {
        return FormValidation.warning("Please specify a stages.");
      }
      return FormValidation.ok();
    }

    /**
     * Takes the sibling taskType field as a query parameter, so the template list is refilled when
     * the chosen type changes.
     */
    public ListBoxModel doFillTaskTemplateItems(@QueryParameter("taskType") String taskType) {
      return ListModelUtils.getTaskTemplates(taskType);
    }

    public ListBoxModel doFillTaskTypeItems() {
      return ListModelUtils.getTaskTemplateTypes();
    }

    @Override
    public String getDisplayName() {
      return "Run XDM task template";
    }
  }
}
