// Replacement for the core service's REST client library: operations on the workflows of one workflow template.
package de.ubs.xdm3.core.rest.client.api;

import de.ubs.xdm3.core.rest.resource.ExecutionResource;
import de.ubs.xdm3.core.rest.resource.WorkflowResource;

import java.util.List;

public interface WorkflowOperations {

    List<WorkflowResource> list();

    ExecutionResource execute(WorkflowResource workflow);
}
