// Jenkins stand-in: the instance's home folder and the permission check of the user a request runs as. A request
// runs as an administrator, as in a Jenkins without security, unless it runs through callAs.
package jenkins.model;

import hudson.security.Permission;

import java.io.File;
import java.util.Collections;
import java.util.Set;
import java.util.concurrent.Callable;

public final class Jenkins {

    public static final Permission ADMINISTER = new Permission("Administer");

    private static final Jenkins INSTANCE = new Jenkins();

    private final ThreadLocal<Set<Permission>> granted = ThreadLocal.withInitial(() -> Collections.singleton(ADMINISTER));

    private Jenkins() {
    }

    public static Jenkins get() {
        return INSTANCE;
    }

    /** JENKINS_HOME from the system property or the environment, else ~/.jenkins. */
    public File getRootDir() {
        String home = System.getProperty("JENKINS_HOME", System.getenv("JENKINS_HOME"));
        return new File(home != null ? home : System.getProperty("user.home") + "/.jenkins");
    }

    /** Jenkins throws an AccessDeniedException here, the stand-in a SecurityException. */
    public void checkPermission(Permission permission) {
        if (!granted.get().contains(permission)) {
            throw new SecurityException("Missing permission " + permission.name);
        }
    }

    /** Runs code as a signed-in user who holds only the given permissions. */
    public <T> T callAs(Set<Permission> permissions, Callable<T> code) throws Exception {
        Set<Permission> before = granted.get();
        granted.set(permissions);
        try {
            return code.call();
        } finally {
            granted.set(before);
        }
    }
}
