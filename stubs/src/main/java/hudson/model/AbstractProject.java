// Jenkins stand-in: a job type that build steps may be applicable to.
package hudson.model;

public abstract class AbstractProject {
}
