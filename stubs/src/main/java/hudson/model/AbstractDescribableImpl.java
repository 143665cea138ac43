// Jenkins stand-in: an object configured through a form, described by a Descriptor.
package hudson.model;

public abstract class AbstractDescribableImpl<T> {
}
