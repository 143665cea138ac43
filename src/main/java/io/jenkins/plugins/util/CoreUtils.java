/*
 * Connects the plugin's Jenkins global configuration to the core REST client and expands
 * placeholders in parameter values. createCoreOperations reads the URL, user and password through
 * getGlobalPluginConfiguration. resolveParameters replaces each ${name} reference in a parameter
 * value with the matching entry from a map of environment variables.
 */
package io.jenkins.plugins.util;

import de.ubs.xdm3.core.rest.client.api.CoreOperations;
import de.ubs.xdm3.core.rest.client.impl.CoreTemplate;

import hudson.ExtensionList;
import hudson.model.Descriptor;
import hudson.util.Secret;

import io.jenkins.plugins.GlobalPluginConfiguration;
import io.jenkins.plugins.ParameterEntry;

import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import lombok.AccessLevel;
import lombok.NoArgsConstructor;

@NoArgsConstructor(access = AccessLevel.PRIVATE)
public class CoreUtils {

    /**
     * Captures the name between ${ and }. The name needs at least one character and no closing
     * brace, so an empty ${} is not matched and stays literal.
     */
    private static final Pattern VARIABLE_PATTERN = Pattern.compile("\\$\\{([^}]+)\\}");

    /**
     * Builds a client from the configured URL and user, with the stored Secret turned into plain
     * text. Returns null when no global configuration descriptor is registered.
     */
    public static CoreOperations createCoreOperations() {

        GlobalPluginConfiguration globalConfig = getGlobalPluginConfiguration();
        if (globalConfig != null) {
            return new CoreTemplate(globalConfig.getUrl(), globalConfig.getUser(), Secret.toString(globalConfig.getPassword()));
        }
        return null;
    }

    public static GlobalPluginConfiguration getGlobalPluginConfiguration() {

        // Searches every registered Descriptor for the one whose describable class name equals
        // GlobalPluginConfiguration's name; the lookup yields null when none matches.
        ExtensionList<Descriptor> descriptors = ExtensionList.lookup(Descriptor.class);

        return (GlobalPluginConfiguration) Descriptor
                .findByDescribableClassName(descriptors, GlobalPluginConfiguration.class.getName());
    }

    /**
     * @return value of parameter with resolved environment variables
     * @throws RuntimeException if any environment variable not declared
     */
    public static String resolveParameters(Map<String, String> environmentVariables, ParameterEntry parameterEntry) {
        String parameterValue = parameterEntry.getValue();
        Matcher match = VARIABLE_PATTERN.matcher(parameterValue);
        // This find only decides whether any placeholder exists. find(start) below resets the
        // matcher and searches again from start, so the first match is found a second time.
        if (match.find()) {
            int start = 0;
            StringBuilder sb = new StringBuilder();
            while (match.find(start)) {
                // Copies the literal text before the match. For "a${X}b" with X=1, this appends
                // "a", then "1", and the tail "b" is added after the loop, giving "a1b".
                sb.append(parameterValue, start, match.start());
                String variableName = match.group(1);
                String value = environmentVariables.get(variableName);
                if (value != null) {
                    sb.append(value);
                } else {
                    // Stops at the first undeclared name, so no partly resolved value is ever
                    // returned.
                    throw new RuntimeException(
                            String.format("Variable %s of parameter: %s not declared as jenkins environment variable", variableName,
                                    parameterEntry.getName()));
                }

                start = match.end();
            }
            sb.append(parameterValue.substring(start));
            return sb.toString();
        }
        return parameterValue;
    }

}
