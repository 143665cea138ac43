// Replacement for the core service's REST client library: operations on the tasks of one task template.
package de.ubs.xdm3.core.rest.client.api;

import de.ubs.xdm3.core.rest.resource.ExecutionResource;
import de.ubs.xdm3.core.rest.resource.TaskResource;

import java.util.List;
import java.util.Map;

public interface TaskOperations {

    List<TaskResource> list();

    ExecutionResource execute(TaskResource task, List<String> stages, Map<String, Object> properties);
}
