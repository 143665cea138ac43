/*
 * A named parameter value for a task template step, with a descriptor that fills its name and
 * value fields and validates the value. Each descriptor method reads the enclosing step's
 * taskTemplate field one form level up. It passes that value to the shared helpers in
 * ParameterEntry.DescriptorImpl. findResource holds the only task-specific step: it resolves that
 * value as a task template.
 */
package io.jenkins.plugins;

import com.thoughtworks.xstream.annotations.XStreamAliasType;

import de.ubs.xdm3.core.rest.client.api.CoreOperations;
import de.ubs.xdm3.core.rest.resource.AbstractParameterizableResource;
import de.ubs.xdm3.core.rest.resource.TaskTemplateResource;

import hudson.Extension;
import hudson.RelativePath;
import hudson.util.ComboBoxModel;
import hudson.util.FormValidation;
import hudson.util.ListBoxModel;

import lombok.extern.java.Log;

import org.kohsuke.stapler.DataBoundConstructor;
import org.kohsuke.stapler.QueryParameter;

/**
 * Parameter entry of a {@link TaskTemplate} with values based on configuration values.
 */
@Log
@XStreamAliasType("TaskTemplateParameterEntry")
public class TaskTemplateParameterEntry extends ParameterEntry {

  /**
   * Both name and value are bound here and passed up to ParameterEntry.
   */
  @DataBoundConstructor
  public TaskTemplateParameterEntry(String name, String value) {
    super(name, value);
  }

  @Extension
  @SuppressWarnings("unused")
  public static class TaskTemplateDescriptorImpl extends ParameterEntry.DescriptorImpl {

    public ListBoxModel doFillNameItems(@RelativePath("..") @QueryParameter("taskTemplate") String taskTemplateUrl) {
      return fillNames(taskTemplateUrl);
    }

    /**
     * The value choices depend on both the chosen name and the parent step's template.
     */
    public ComboBoxModel doFillValueItems(
        @QueryParameter("name") String name,
        @RelativePath("..") @QueryParameter("taskTemplate") String taskTemplateUrl) {
      return fillValues(name, taskTemplateUrl);
    }

    /**
     * Validation gets the value as typed, together with its name and the parent template.
     */
    public FormValidation doCheckValue(
        @QueryParameter String name,
        @QueryParameter("value") String originalValue,
        @RelativePath("..") @QueryParameter("taskTemplate") String taskTemplateUrl) {
      return checkValue(name, originalValue, taskTemplateUrl);
    }

    /**
     * Resolves the URL as a TaskTemplateResource through the CoreOperations the caller passes in.
     */
    @Override
    protected AbstractParameterizableResource findResource(String taskTemplateUrl,
        CoreOperations coreOperations) {
      return coreOperations.find(taskTemplateUrl, TaskTemplateResource.class);
    }
  }

}
