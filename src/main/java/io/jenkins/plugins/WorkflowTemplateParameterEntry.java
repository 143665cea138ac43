/*
 * A named parameter value for a workflow template step, with a descriptor that fills its name and
 * value fields and validates the value. Each descriptor method reads the enclosing step's
 * workflowTemplate field one form level up. It hands that value to the shared helpers in
 * ParameterEntry.DescriptorImpl. The override of findResource is the only workflow-specific step,
 * resolving that value as a workflow template.
 */
package io.jenkins.plugins;

import com.thoughtworks.xstream.annotations.XStreamAliasType;

import de.ubs.xdm3.core.rest.client.api.CoreOperations;
import de.ubs.xdm3.core.rest.resource.AbstractParameterizableResource;
import de.ubs.xdm3.core.rest.resource.WorkflowTemplateResource;

import hudson.Extension;
import hudson.RelativePath;
import hudson.util.ComboBoxModel;
import hudson.util.FormValidation;
import hudson.util.ListBoxModel;

import org.kohsuke.stapler.DataBoundConstructor;
import org.kohsuke.stapler.QueryParameter;

/**
 * Parameter entry of a {@link WorkflowTemplate} with values based on configuration values.
 */
@XStreamAliasType("WorkflowTemplateParameterEntry")
public class WorkflowTemplateParameterEntry extends ParameterEntry {

  /**
   * Both name and value are bound here and passed up to ParameterEntry.
   */
  @DataBoundConstructor
  public WorkflowTemplateParameterEntry(String name, String value) {
    super(name, value);
  }

  @Extension
  @SuppressWarnings("unused")
  public static class WorkflowTemplateDescriptorImpl extends ParameterEntry.DescriptorImpl {

    public ListBoxModel doFillNameItems(
        @RelativePath("..") @QueryParameter("workflowTemplate") String workflowTemplateUrl) {
      return fillNames(workflowTemplateUrl);
    }

    /**
     * The value choices depend on both the chosen name and the parent step's workflow template.
     */
    public ComboBoxModel doFillValueItems(
        @QueryParameter("name") String name,
        @RelativePath("..") @QueryParameter("workflowTemplate") String workflowTemplateUrl) {
      return fillValues(name, workflowTemplateUrl);
    }

    /**
     * Validation gets the value as typed, together with its name and the parent workflow template.
     */
    public FormValidation doCheckValue(
        @QueryParameter String name,
        @QueryParameter("value") String originalValue,
        @RelativePath("..") @QueryParameter("workflowTemplate") String workflowTemplateUrl) {
      return checkValue(name, originalValue, workflowTemplateUrl);
    }

    /**
     * Resolves the URL as a WorkflowTemplateResource through the CoreOperations the caller passes
     * in.
     */
    @Override
    protected AbstractParameterizableResource findResource(String workflowTemplateUrl,
        CoreOperations coreOperations) {
      return coreOperations.find(workflowTemplateUrl, WorkflowTemplateResource.class);
    }
  }

}
