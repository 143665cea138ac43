// Jenkins stand-in: the descriptor of a build step.
package hudson.tasks;

import hudson.model.Descriptor;

public abstract class BuildStepDescriptor<T> extends Descriptor<T> {
}
