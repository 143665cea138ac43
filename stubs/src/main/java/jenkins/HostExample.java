// Example host: does Jenkins's part for the plugin from the command line, loading it through the Jenkins stand-in.
//   configure name=value ...               sets the global configurations' @DataBoundSetter properties
//   form DESCRIBABLE_CLASS METHOD name=value ...   calls a descriptor's doFill/doCheck/do method as a form does
//   build JOB_XML                          runs the builders of a job's XML configuration
package jenkins;

import hudson.AbortException;
import hudson.ExtensionList;
import hudson.FilePath;
import hudson.Launcher;
import hudson.model.Descriptor;
import hudson.model.Items;
import hudson.model.Run;
import hudson.model.TaskListener;
import hudson.tasks.Builder;
import hudson.util.ComboBoxModel;
import hudson.util.FormValidation;
import hudson.util.ListBoxModel;

import java.io.File;
import java.lang.reflect.Method;
import java.lang.reflect.Parameter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import jenkins.model.GlobalConfiguration;
import jenkins.tasks.SimpleBuildStep;

import org.kohsuke.stapler.DataBoundSetter;
import org.kohsuke.stapler.QueryParameter;

public final class HostExample {

    /** A job's configuration: its builders. */
    private static class Project {
        private List<Builder> builders = new ArrayList<>();
    }

    private HostExample() {
    }

    public static void main(String[] args) throws Exception {
        Map<String, String> values = new HashMap<>();
        Arrays.stream(args).filter(a -> a.contains("="))
                .forEach(a -> values.put(a.substring(0, a.indexOf('=')), a.substring(a.indexOf('=') + 1)));
        switch (args[0]) {
            case "configure":
                configure(values);
                break;
            case "form":
                form(args[1], args[2], values);
                break;
            case "build":
                System.exit(build(new File(args[1])));
                break;
            default:
                throw new IllegalArgumentException("Unknown use: " + args[0]);
        }
    }

    private static void configure(Map<String, String> values) throws Exception {
        for (GlobalConfiguration configuration : GlobalConfiguration.all()) {
            for (Method method : configuration.getClass().getMethods()) {
                if (method.isAnnotationPresent(DataBoundSetter.class)) {
                    // setUrl sets the property url
                    String name = Character.toLowerCase(method.getName().charAt(3)) + method.getName().substring(4);
                    if (values.containsKey(name)) {
                        // Each setter gets the raw String, where Jenkins binds form values to the
                        // setter's parameter type.
                        method.invoke(configuration, values.get(name));
                    }
                }
            }
        }
    }

    private static void form(String describableClassName, String methodName, Map<String, String> values) throws Exception {
        Descriptor<?> descriptor = Descriptor.findByDescribableClassName(ExtensionList.lookup(Descriptor.class), describableClassName);
        Method method = Arrays.stream(descriptor.getClass().getMethods()).filter(m -> m.getName().equals(methodName))
                .findFirst().orElseThrow(() -> new IllegalArgumentException("No method " + methodName));
        Object[] arguments = new Object[method.getParameterCount()];
        for (int i = 0; i < arguments.length; i++) {
            Parameter parameter = method.getParameters()[i];
            QueryParameter queryParameter = parameter.getAnnotation(QueryParameter.class);
            String value = values.get(queryParameter != null && !queryParameter.value().isEmpty() ? queryParameter.value() : parameter.getName());
            // Only String and int parameters are filled here; Stapler also converts other types,
            // such as boolean.
            arguments[i] = parameter.getType() == int.class ? Integer.valueOf(value == null || value.isEmpty() ? "0" : value) : value;
        }
        Object result = method.invoke(descriptor, arguments);
        if (result instanceof FormValidation) {
            FormValidation validation = (FormValidation) result;
            System.out.println(validation.kind + (validation.getMessage() == null ? "" : ": " + validation.getMessage()));
        } else if (result instanceof ListBoxModel) {
            ((ListBoxModel) result).forEach(o -> System.out.println(o.name + " = " + o.value));
        } else if (result instanceof ComboBoxModel) {
            ((ComboBoxModel) result).forEach(System.out::println);
        }
    }

    private static int build(File jobXml) throws Exception {
        // loads the extensions first, as Jenkins does before it reads a job
        ExtensionList.lookup(Object.class);
        Items.XSTREAM2.alias("project", Project.class);
        Project project = (Project) Items.XSTREAM2.fromXML(jobXml);
        TaskListener listener = () -> System.out;
        // Only an AbortException becomes a failed build here; any other exception ends the
        // program, where Jenkins marks the build failed and logs its stack trace.
        try {
            for (Builder builder : project.builders) {
                ((SimpleBuildStep) builder).perform(new Run<>(System.getenv()), new FilePath(new File(".")), new Launcher(), listener);
            }
        } catch (AbortException e) {
            listener.error(e.getMessage());
            System.out.println("Finished: FAILURE");
            return 1;
        }
        System.out.println("Finished: SUCCESS");
        return 0;
    }
}
