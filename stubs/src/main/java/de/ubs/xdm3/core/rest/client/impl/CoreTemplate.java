// Replacement for the core service's REST client library: talks HTTP to the core service with basic authentication.
package de.ubs.xdm3.core.rest.client.impl;

import de.ubs.xdm3.core.rest.client.api.CoreOperations;
import de.ubs.xdm3.core.rest.client.api.CredentialOperations;
import de.ubs.xdm3.core.rest.client.api.TaskOperations;
import de.ubs.xdm3.core.rest.client.api.TaskTemplateOperations;
import de.ubs.xdm3.core.rest.client.api.WorkflowOperations;
import de.ubs.xdm3.core.rest.client.api.WorkflowTemplateOperations;
import de.ubs.xdm3.core.rest.resource.AbstractResource;
import de.ubs.xdm3.core.rest.resource.CredentialResource;
import de.ubs.xdm3.core.rest.resource.ExecutionResource;
import de.ubs.xdm3.core.rest.resource.TaskResource;
import de.ubs.xdm3.core.rest.resource.TaskTemplateResource;
import de.ubs.xdm3.core.rest.resource.VariationResource;
import de.ubs.xdm3.core.rest.resource.WorkflowResource;
import de.ubs.xdm3.core.rest.resource.WorkflowTemplateResource;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.springframework.http.client.support.BasicAuthenticationInterceptor;
import org.springframework.web.client.RestTemplate;

/**
 * REST layout, relative to the core URL (the core service stand-in serves the same):
 * <pre>
 * GET  /credentials                    the credentials
 * GET  /task-templates/types           the task template types: a link "TYPE-list" each, with its display name
 * GET  /task-templates/types/TYPE      the task templates of a type
 * GET  /workflow-templates             the workflow templates
 * GET  TEMPLATE/tasks                  the tasks of a task template (TEMPLATE is its self href)
 * GET  TEMPLATE/workflows              the workflows of a workflow template
 * GET  HREF                            any resource, executions too, by its self href
 * POST HREF/executions                 runs a task, a task template, a workflow or a workflow template, with the body
 *                                      {"stages": [...], "properties": {...}, "description": ...}; answers the execution
 * </pre>
 * A resource is JSON: {"displayName": ..., "links": {"self": HREF, "execute": ... when the user may run it}, ...}.
 * A 4xx answer is thrown as an HttpClientErrorException carrying the answer's body.
 */
public class CoreTemplate implements CoreOperations {

    private final String url;
    private final RestTemplate restTemplate = new RestTemplate();

    public CoreTemplate(String url, String user, String password) {
        this.url = url;
        restTemplate.getInterceptors().add(new BasicAuthenticationInterceptor(user, password));
    }

    @Override
    public <T> T find(String href, Class<T> type) {
        return restTemplate.getForObject(href, type);
    }

    private <T> List<T> list(String href, Class<T[]> type) {
        return new ArrayList<>(Arrays.asList(find(href, type)));
    }

    private ExecutionResource execute(AbstractResource resource, List<String> stages, Map<String, Object> properties,
                                      String description) {
        Map<String, Object> body = new HashMap<>();
        body.put("stages", stages);
        body.put("properties", properties);
        body.put("description", description);
        return restTemplate.postForObject(resource.getSelfHref() + "/executions", body, ExecutionResource.class);
    }

    @Override
    public CredentialOperations credentialOperations() {
        return () -> list(url + "/credentials", CredentialResource[].class);
    }

    @Override
    public TaskTemplateOperations taskTemplateOperations() {
        return new TaskTemplateOperations() {
            @Override
            public VariationResource types() {
                return find(url + "/task-templates/types", VariationResource.class);
            }

            @Override
            public List<TaskTemplateResource> list(String type) {
                return CoreTemplate.this.list(url + "/task-templates/types/" + type, TaskTemplateResource[].class);
            }

            @Override
            public TaskOperations taskOperations(TaskTemplateResource taskTemplate) {
                return new TaskOperations() {
                    @Override
                    public List<TaskResource> list() {
                        return CoreTemplate.this.list(taskTemplate.getSelfHref() + "/tasks", TaskResource[].class);
                    }

                    @Override
                    public ExecutionResource execute(TaskResource task, List<String> stages, Map<String, Object> properties) {
                        return CoreTemplate.this.execute(task, stages, properties, null);
                    }
                };
            }

            @Override
            public ExecutionResource execute(TaskTemplateResource taskTemplate, List<String> stages,
                                             Map<String, Object> properties, String description) {
                return CoreTemplate.this.execute(taskTemplate, stages, properties, description);
            }
        };
    }

    @Override
    public WorkflowTemplateOperations workflowTemplateOperations() {
        return new WorkflowTemplateOperations() {
            @Override
            public List<WorkflowTemplateResource> list() {
                return CoreTemplate.this.list(url + "/workflow-templates", WorkflowTemplateResource[].class);
            }

            @Override
            public WorkflowOperations workflowOperations(WorkflowTemplateResource workflowTemplate) {
                return new WorkflowOperations() {
                    @Override
                    public List<WorkflowResource> list() {
                        return CoreTemplate.this.list(workflowTemplate.getSelfHref() + "/workflows", WorkflowResource[].class);
                    }

                    @Override
                    public ExecutionResource execute(WorkflowResource workflow) {
                        return CoreTemplate.this.execute(workflow, null, null, null);
                    }
                };
            }

            @Override
            public ExecutionResource execute(WorkflowTemplateResource workflowTemplate) {
                return execute(workflowTemplate, null);
            }

            @Override
            public ExecutionResource execute(WorkflowTemplateResource workflowTemplate, Map<String, Object> properties) {
                return CoreTemplate.this.execute(workflowTemplate, null, properties, null);
            }
        };
    }
}
