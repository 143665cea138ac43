// Jenkins stand-in: the build log.
package hudson.model;

import java.io.PrintStream;

public interface TaskListener {

    PrintStream getLogger();

    default void error(String message) {
        getLogger().println("ERROR: " + message);
    }
}
