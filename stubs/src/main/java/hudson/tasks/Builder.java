// Jenkins stand-in: a build step of a job.
package hudson.tasks;

public abstract class Builder {
}
