/*
 * Builds the dropdown models that Jenkins forms use to choose task template types, task templates,
 * tasks, workflow templates and workflows from the core REST service. Each method that queries the
 * service opens a fresh client through CoreUtils.createCoreOperations, fetches a list, sorts it by
 * display name and keeps only entries that carry an "execute" link. The display name becomes the
 * label and the self href the value. Task choices build on each other: a type selects templates,
 * and a template URL selects its tasks, while workflows are listed from a workflow template URL.
 * Every result starts with a "--" option whose value is empty.
 */
package io.jenkins.plugins.util;

import de.ubs.xdm3.core.rest.client.api.CoreOperations;
import de.ubs.xdm3.core.rest.client.api.TaskOperations;
import de.ubs.xdm3.core.rest.client.api.TaskTemplateOperations;
import de.ubs.xdm3.core.rest.client.api.WorkflowOperations;
import de.ubs.xdm3.core.rest.client.api.WorkflowTemplateOperations;
import de.ubs.xdm3.core.rest.resource.TaskResource;
import de.ubs.xdm3.core.rest.resource.TaskTemplateResource;
import de.ubs.xdm3.core.rest.resource.VariationResource;
import de.ubs.xdm3.core.rest.resource.WorkflowResource;
import de.ubs.xdm3.core.rest.resource.WorkflowTemplateResource;

import hudson.util.ListBoxModel;

import java.util.Comparator;
import java.util.List;
import java.util.Map;

import lombok.AccessLevel;
import lombok.NoArgsConstructor;

import org.apache.commons.lang.StringUtils;

@NoArgsConstructor(access = AccessLevel.PRIVATE)
public class ListModelUtils {

    /**
     * Resolves the task template by its URL, then lists that template's tasks. An empty or null
     * URL skips the service call and returns only the "--" option.
     */
    public static ListBoxModel getTasks(String taskTemplateUrl) {
        ListBoxModel items = new ListBoxModel();
        if (!StringUtils.isEmpty(taskTemplateUrl)) {
            CoreOperations coreOperations = CoreUtils.createCoreOperations();

            TaskTemplateOperations taskTemplateOperations = coreOperations.taskTemplateOperations();
            TaskTemplateResource taskTemplateResource = coreOperations.find(taskTemplateUrl, TaskTemplateResource.class);

            TaskOperations taskOperations = taskTemplateOperations.taskOperations(taskTemplateResource);

            List<TaskResource> tasks = taskOperations.list();
            // Sorting happens before filtering, and the filter keeps the order, so the remaining
            // entries stay alphabetical.
            tasks.sort(Comparator.comparing(TaskResource::getDisplayName));

            tasks.stream()
                    .filter(t -> t.getLink("execute").isPresent())
                    .forEach(t -> items.add(t.getDisplayName(), t.getSelfHref()));
        }

        // empty selection entry at the top of the list
        items.add(0, new ListBoxModel.Option("--", ""));
        return items;
    }

    /**
     * Same flow as getTasks, but lists the workflows of the workflow template found at the given
     * URL.
     */
    public static ListBoxModel getWorkflows(String workflowTemplateUrl) {
        ListBoxModel items = new ListBoxModel();
        if (!StringUtils.isEmpty(workflowTemplateUrl)) {
            CoreOperations coreOperations = CoreUtils.createCoreOperations();

            WorkflowTemplateOperations workflowTemplateOperations = coreOperations.workflowTemplateOperations();
            WorkflowTemplateResource workflowTemplateResource = coreOperations.find(workflowTemplateUrl, WorkflowTemplateResource.class);
            WorkflowOperations workflowOperations = workflowTemplateOperations.workflowOperations(workflowTemplateResource);

            List<WorkflowResource> workflows = workflowOperations.list();
            workflows.sort(Comparator.comparing(WorkflowResource::getDisplayName));

            workflows.stream()
                    .filter(w -> w.getLink("execute").isPresent())
                    .forEach(w -> items.add(w.getDisplayName(), w.getSelfHref()));
        }

        // Inserting at index 0 after the loop puts the empty choice first, however many entries
        // were added.
        items.add(0, new ListBoxModel.Option("--", ""));
        return items;
    }

    /**
     * Takes no input and lists all executable workflow templates, so every call contacts the
     * service.
     */
    public static ListBoxModel getWorkflowTemplates() {
        ListBoxModel items = new ListBoxModel();

        CoreOperations coreOperations = CoreUtils.createCoreOperations();

        List<WorkflowTemplateResource> workflowTemplates = coreOperations.workflowTemplateOperations().list();
        workflowTemplates.sort(Comparator.comparing(WorkflowTemplateResource::getDisplayName));

        workflowTemplates.stream()
                .filter(wt -> wt.getLink("execute").isPresent())
                .forEach(wt -> items.add(wt.getDisplayName(), wt.getSelfHref()));

        items.add(0, new ListBoxModel.Option("--", ""));
        return items;
    }

    /**
     * Lists the templates of one task type, such as a value produced by getTaskTemplateTypes. An
     * empty or null type yields only the "--" option.
     */
    public static ListBoxModel getTaskTemplates(String taskType) {
        ListBoxModel items = new ListBoxModel();

        if (!StringUtils.isEmpty(taskType)) {
            CoreOperations coreOperations = CoreUtils.createCoreOperations();
            TaskTemplateOperations taskTemplateOperations = coreOperations.taskTemplateOperations();

            List<TaskTemplateResource> taskTemplates = taskTemplateOperations.list(taskType);
            taskTemplates.sort(Comparator.comparing(TaskTemplateResource::getDisplayName));

            taskTemplates.stream()
                    .filter(t -> t.getLink("execute").isPresent())
                    .forEach(template -> items.add(template.getDisplayName(), template.getSelfHref()));
        }

        items.add(0, new ListBoxModel.Option("--", ""));
        return items;
    }

    public static ListBoxModel getTaskTemplateTypes() {
        ListBoxModel items = new ListBoxModel();

        CoreOperations coreOperations = CoreUtils.createCoreOperations();
        // The variation resource maps link keys to display names, and the display names become the
        // labels here.
        VariationResource variationResource = coreOperations.taskTemplateOperations().types();

        // link keys end in "-list"; the remaining prefix is the task type
        variationResource.getLinkDisplayNames().entrySet().stream()
                .sorted(Comparator.comparing(Map.Entry::getValue))
                .map(e -> new ListBoxModel.Option(e.getValue(), StringUtils.removeEnd(e.getKey(), "-list")))
                .forEach(items::add);

        items.add(0, new ListBoxModel.Option("--", ""));
        return items;
    }

}
