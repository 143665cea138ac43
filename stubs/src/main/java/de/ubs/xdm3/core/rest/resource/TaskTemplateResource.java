// Replacement for the core service's REST client library: a task template.
package de.ubs.xdm3.core.rest.resource;

public class TaskTemplateResource extends AbstractParameterizableResource {
}
