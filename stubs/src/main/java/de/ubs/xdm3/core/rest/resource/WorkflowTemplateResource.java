// Replacement for the core service's REST client library: a workflow template.
package de.ubs.xdm3.core.rest.resource;

public class WorkflowTemplateResource extends AbstractParameterizableResource {
}
