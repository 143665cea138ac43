// Jenkins stand-in: describes a configurable class; saves and loads its own fields under JENKINS_HOME.
package hudson.model;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.io.Writer;
import java.util.Collection;

import jenkins.model.Jenkins;

public abstract class Descriptor<T> {

    /** The described class: the enclosing class of a nested descriptor, else the descriptor itself. */
    public final transient Class<?> clazz;

    /**
     * Without an enclosing class the descriptor describes itself; Jenkins instead throws an
     * AssertionError.
     */
    protected Descriptor() {
        Class<?> enclosing = getClass().getEnclosingClass();
        clazz = enclosing != null ? enclosing : getClass();
    }

    public static <T extends Descriptor> T findByDescribableClassName(Collection<? extends T> list, String className) {
        return list.stream().filter(d -> d.clazz.getName().equals(className)).findFirst().orElse(null);
    }

    public String getDisplayName() {
        return clazz.getSimpleName();
    }

    private File getConfigFile() {
        return new File(Jenkins.get().getRootDir(), clazz.getName() + ".xml");
    }

    /**
     * Write errors throw here; Jenkins logs them instead.
     */
    public synchronized void save() {
        File file = getConfigFile();
        file.getParentFile().mkdirs();
        try (Writer writer = new FileWriter(file)) {
            Items.XSTREAM2.toXML(this, writer);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    public synchronized void load() {
        File file = getConfigFile();
        if (file.exists()) {
            Items.XSTREAM2.fromXML(file, this);
        }
    }
}
