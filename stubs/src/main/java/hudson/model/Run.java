// Jenkins stand-in: one build of a job, with its environment variables.
package hudson.model;

import java.io.IOException;
import java.util.Map;
import java.util.TreeMap;

public class Run<J, R> {

    private final Map<String, String> environment;

    public Run(Map<String, String> environment) {
        this.environment = environment;
    }

    public Map<String, String> getEnvironment(TaskListener listener) throws IOException, InterruptedException {
        return new TreeMap<>(environment);
    }
}
