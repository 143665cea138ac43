// Replacement for the core service's REST client library: operations on workflow templates.
package de.ubs.xdm3.core.rest.client.api;

import de.ubs.xdm3.core.rest.resource.ExecutionResource;
import de.ubs.xdm3.core.rest.resource.WorkflowTemplateResource;

import java.util.List;
import java.util.Map;

public interface WorkflowTemplateOperations {

    List<WorkflowTemplateResource> list();

    WorkflowOperations workflowOperations(WorkflowTemplateResource workflowTemplate);

    ExecutionResource execute(WorkflowTemplateResource workflowTemplate);

    ExecutionResource execute(WorkflowTemplateResource workflowTemplate, Map<String, Object> properties);
}
