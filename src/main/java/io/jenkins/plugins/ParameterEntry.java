/*
 * Base for describable name/value pairs whose form fields are checked against a parameterizable
 * resource fetched from the core service. The nested descriptor keeps the last fetched resource in
 * one field and reuses it while the requested URL matches that resource's self link. fillNames,
 * fillValues and checkValue all refresh it through updateResource and are synchronized, so
 * concurrent form requests don't swap it mid-use. Subclasses supply findResource to turn a URL
 * into a resource. Values are checked against the entry's option list and then its data type.
 */
package io.jenkins.plugins;

import de.ubs.xdm3.core.rest.client.api.CoreOperations;
import de.ubs.xdm3.core.rest.resource.AbstractParameterizableResource;
import de.ubs.xdm3.core.rest.resource.MetaInfoEntry;
import de.ubs.xdm3.core.rest.resource.model.DataType;

import hudson.model.AbstractDescribableImpl;
import hudson.model.Descriptor;
import hudson.util.ComboBoxModel;
import hudson.util.FormValidation;
import hudson.util.ListBoxModel;

import io.jenkins.plugins.util.CoreUtils;

import java.util.Comparator;
import java.util.Objects;

import lombok.Getter;

import org.apache.commons.lang.StringUtils;
import org.kohsuke.stapler.QueryParameter;

public abstract class ParameterEntry extends AbstractDescribableImpl<ParameterEntry> {

    @Getter
    private final String name;
    @Getter
    private final String value;

    protected ParameterEntry(final String name, final String value) {
        this.name = name;
        this.value = value;
    }

    public abstract static class DescriptorImpl extends Descriptor<ParameterEntry> {

        /**
         * Cache shared by all form requests to this descriptor. It is null until the first
         * non-blank URL has been looked up.
         */
        private AbstractParameterizableResource resource;

        public FormValidation doCheckName(@QueryParameter String name) {
            if (StringUtils.isEmpty(name)) {
                return FormValidation.warning("Please select a parameter name");
            }
            return FormValidation.ok();
        }

        protected synchronized FormValidation checkValue(final String name, final String originalValue, final String resourceUrl) {
            // The value is trimmed first, so an all-space value counts as empty and option
            // matching ignores surrounding blanks.
            final String value = originalValue != null ? originalValue.trim() : null;
            if (StringUtils.isEmpty(name)) {
                return FormValidation.warning("Please specify a parameter name");
            }
            if (StringUtils.isEmpty(value)) {
                return FormValidation.warning("Please specify a parameter value");
            }
            // With a blank resourceUrl nothing is fetched, and whatever resource was cached
            // earlier, possibly for another URL, is used.
            updateResource(resourceUrl);
            if (resource == null) {
                return FormValidation.error("Resource is null");
            }
            final MetaInfoEntry metaInfoEntry = resource.getMetaInfoEntry(name);
            if (metaInfoEntry == null) {
                return FormValidation.error("No meta info entry available for: " + name);
            }
            // When the entry lists options, the value must equal one of them exactly and
            // case-sensitively. It is still type-checked afterwards.
            if (metaInfoEntry.getOptions() != null && !metaInfoEntry.getOptions().isEmpty()) {
                final boolean valid = metaInfoEntry.getOptions().stream().anyMatch(o -> o.getValue().equals(value));
                if (!valid) {
                    return FormValidation.error(value + " is not valid here. Please choose a value from the list of possible values.");
                }
            }

            return validateParameter(value, metaInfoEntry);
        }

        /**
         * The combo box stays empty when the resource or entry is missing or has no options,
         * leaving free text as the only input.
         */
        protected synchronized ComboBoxModel fillValues(final String name, final String resourceUrl) {
            final ComboBoxModel model = new ComboBoxModel();

            updateResource(resourceUrl);

            if (resource != null) {
                final MetaInfoEntry metaInfoEntry = resource.getMetaInfoEntry(name);
                if (metaInfoEntry != null && metaInfoEntry.getOptions() != null && !metaInfoEntry.getOptions().isEmpty()) {
                    metaInfoEntry.getOptions().forEach(o -> model.add(o.getValue()));
                }
            }
            return model;
        }

        /**
         * Collection-typed parameters and those without meta info are left out. The rest are
         * sorted by display name, shown under that name and submit their field. The '--' option
         * with an empty value is always put first, so the list is never empty.
         */
        protected synchronized ListBoxModel fillNames(final String resourceUrl) {
            final ListBoxModel items = new ListBoxModel();
            if (!StringUtils.isEmpty(resourceUrl)) {
                updateResource(resourceUrl);

                resource.getParameters().stream()
                        .map(p -> resource.getMetaInfoEntry(p.getName()))
                        .filter(Objects::nonNull)
                        .filter(m -> m.getType() != DataType.COLLECTION)
                        .sorted(Comparator.comparing(MetaInfoEntry::getDisplayName))
                        .forEach(m -> items.add(m.getDisplayName(), m.getField()));
            }
            items.add(0, new ListBoxModel.Option("--", ""));
            return items;
        }

        protected abstract AbstractParameterizableResource findResource(final String url, final CoreOperations coreOperations);

        public String getDisplayName() {
            return "Parameter";
        }

        protected synchronized void updateResource(final String resourceUrl) {
            // A fetch happens only when the URL is non-blank and differs from the cached self
            // link. Repeated calls with the same URL therefore reach the server once, and each
            // fetch creates a new client.
            if (!StringUtils.isBlank(resourceUrl) && (resource == null || !StringUtils.equals(resourceUrl, resource.getSelfHref()))) {
                final CoreOperations coreOperations = CoreUtils.createCoreOperations();
                this.resource = findResource(resourceUrl, coreOperations);
            }
        }


        private static FormValidation validateParameter(final String value, final MetaInfoEntry metaInfoEntry) {
            // Values wrapped in ${...} skip type checks, so a build variable is accepted whatever
            // the declared type.
            if (!(value.trim().startsWith("${") && value.trim().endsWith("}"))) {
                switch (metaInfoEntry.getType()) {
                    case BOOLEAN:
                        // The match ignores case, so 'TRUE' and 'false' both pass.
                        if (!(value.equalsIgnoreCase(Boolean.TRUE.toString()) || value.equalsIgnoreCase(Boolean.FALSE.toString()))) {
                            return FormValidation.error("Invalid boolean value. Must be true or false");
                        }
                        break;
                    case NUMBER:
                        try {
                            // The value must parse as a long: '42' passes, while '4.2' and a
                            // 20-digit number fail.
                            Long.parseLong(value);
                        } catch (final NumberFormatException e) {
                            return FormValidation.error("Must be a number");
                        }
                        break;
                    case OBJECT:
                        if (!value.startsWith("http")) {
                            return FormValidation.error("Must be a URL");
                        }
                        break;
                    default:
                        // nothing to validate ...
                        break;
                }
            }
            return FormValidation.ok();
        }

    }


}
