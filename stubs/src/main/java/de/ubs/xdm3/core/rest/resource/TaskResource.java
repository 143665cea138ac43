// Replacement for the core service's REST client library: a task.
package de.ubs.xdm3.core.rest.resource;

public class TaskResource extends AbstractResource {
}
