// Replacement for the core service's REST client library: operations on task templates.
package de.ubs.xdm3.core.rest.client.api;

import de.ubs.xdm3.core.rest.resource.ExecutionResource;
import de.ubs.xdm3.core.rest.resource.TaskTemplateResource;
import de.ubs.xdm3.core.rest.resource.VariationResource;

import java.util.List;
import java.util.Map;

public interface TaskTemplateOperations {

    /** The task template types: a link named "&lt;type&gt;-list" per type, with its display name. */
    VariationResource types();

    List<TaskTemplateResource> list(String type);

    TaskOperations taskOperations(TaskTemplateResource taskTemplate);

    ExecutionResource execute(TaskTemplateResource taskTemplate, List<String> stages, Map<String, Object> properties,
                              String description);
}
