/*
 * Plugin-wide connection settings for the remote core service: REST URL, web UI URL, user and
 * password. The persisted values are loaded when Jenkins constructs the extension, and each setter
 * writes the configuration back straight away. get() looks the instance up among the registered
 * global configurations. The doCheck methods and doTestConnection back the settings form.
 */
package io.jenkins.plugins;

import de.ubs.xdm3.core.rest.client.api.CoreOperations;
import de.ubs.xdm3.core.rest.client.impl.CoreTemplate;

import hudson.Extension;
import hudson.model.Items;
import hudson.util.FormValidation;
import hudson.util.Secret;

import jenkins.model.GlobalConfiguration;
import jenkins.model.Jenkins;

import lombok.Getter;

import org.apache.commons.lang.StringUtils;
import org.kohsuke.stapler.DataBoundSetter;
import org.kohsuke.stapler.QueryParameter;
import org.kohsuke.stapler.verb.POST;

/**
 * Global plugin configuration options
 */
@Extension // indicates to Jenkins that this is an extension point implementation
public class GlobalPluginConfiguration extends GlobalConfiguration {

    @Getter
    private String url;
    @Getter
    private String webUrl;
    @Getter
    private String user;
    /**
     * The password is kept as a Secret, so the saved configuration stores it encrypted rather than
     * in plain text.
     */
    @Getter
    private Secret password;

    /**
     * The alias lets stored XML that names io.jenkins.plugins.ParameterEntry load as
     * TaskTemplateParameterEntry. It is registered before load() so it is in place when data is
     * read.
     */
    public GlobalPluginConfiguration() {
        // support legacy name
        Items.XSTREAM2.addCompatibilityAlias("io.jenkins.plugins.ParameterEntry", TaskTemplateParameterEntry.class);

        // load persisted configuration
        load();
    }

    public static GlobalPluginConfiguration get() {
        return all().get(GlobalPluginConfiguration.class);
    }

    @DataBoundSetter
    public void setWebUrl(String webUrl) {
        this.webUrl = webUrl;
        // Each setter persists at once, so a changed field is kept even when no other field
        // changes.
        save();
    }

    @DataBoundSetter
    public void setUrl(String url) {
        this.url = url;
        save();
    }

    @DataBoundSetter
    public void setPassword(String password) {
        // Secret.fromString also accepts an already encrypted value, so a password echoed back by
        // the form is not encrypted twice.
        this.password = Secret.fromString(password);
        save();
    }

    @DataBoundSetter
    public void setUser(String user) {
        this.user = user;
        save();
    }

    public FormValidation doCheckWebUrl(@QueryParameter String value) {
        if (StringUtils.isEmpty(value)) {
            return FormValidation.warning("Please specify the HTTP address of the XDM UI.");
        }
        return FormValidation.ok();
    }

    public FormValidation doCheckUrl(@QueryParameter String value) {
        if (StringUtils.isEmpty(value)) {
            return FormValidation.warning("Please specify the HTTP address of the XDM core service.");
        }
        return FormValidation.ok();
    }

    public FormValidation doCheckUser(@QueryParameter String value) {
        if (StringUtils.isEmpty(value)) {
            return FormValidation.warning("Please specify the user.");
        }
        return FormValidation.ok();
    }

    @POST
    public FormValidation doTestConnection(@QueryParameter("url") final String url,
                                           @QueryParameter("user") final String user,
                                           @QueryParameter("password") final String password) {
        // Only administrators may run the test. checkPermission throws before any connection is
        // attempted.
        Jenkins.get().checkPermission(Jenkins.ADMINISTER);
        try {
            // A throwaway client is built from the submitted form values, not the saved ones.
            // Listing credentials serves as an authenticated round trip. Any exception, such as a
            // bad URL or a rejected login, is shown with its message.
            final CoreOperations coreOperations = new CoreTemplate(url, user, Secret.fromString(password).getPlainText());
            coreOperations.credentialOperations().list();
            return FormValidation.ok("Success");
        } catch (final Exception e) {
            return FormValidation.error("Client error : " + e.getMessage());
        }
    }
}
