// Replacement for the core service's REST client library: a workflow.
package de.ubs.xdm3.core.rest.resource;

public class WorkflowResource extends AbstractResource {
}
