/*
 * Shared form checks for the run-step descriptors. Jenkins calls each doCheck method as the job
 * form is edited, and isApplicable offers the step for every project type.
 */
package io.jenkins.plugins;

import hudson.model.AbstractProject;
import hudson.tasks.BuildStepDescriptor;
import hudson.tasks.Builder;
import hudson.util.FormValidation;

import org.kohsuke.stapler.QueryParameter;

public abstract class AbstractBuildStepDescriptor extends BuildStepDescriptor<Builder> {

    /**
     * This only warns and does not block saving, so a timeout of 0 can still be stored.
     * waitForCompletion then aborts at once.
     */
    public FormValidation doCheckTimeout(@QueryParameter int timeout) {
        if (timeout <= 0) {
            return FormValidation.warning("The timeout must be a positive number");
        }
        return FormValidation.ok();
    }

    /**
     * Both bounds only warn. An interval of 1000 itself passes because the upper check is strictly
     * greater than 1000.
     */
    public FormValidation doCheckPollingInterval(@QueryParameter int pollingInterval) {
        if (pollingInterval <= 0) {
            return FormValidation.warning("The polling interval must be a positive number");
        } else if (pollingInterval > 1000) {
            return FormValidation.warning("The polling interval should not be greater than 1000 seconds");
        }
        return FormValidation.ok();
    }

    public boolean isApplicable(Class<? extends AbstractProject> aClass) {
        // Make this builder available to all types of Jenkins project
        return true;
    }
}
