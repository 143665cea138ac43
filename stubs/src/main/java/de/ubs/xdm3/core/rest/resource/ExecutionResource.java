// Replacement for the core service's REST client library: an execution of a task, a template or a workflow.
package de.ubs.xdm3.core.rest.resource;

import de.ubs.xdm3.core.rest.resource.model.ExecutionStatus;

import java.util.Date;

import lombok.Getter;

@Getter
public class ExecutionResource extends AbstractResource {
    private ExecutionStatus status;
    private Date endTime;
    private String errorMessage;
}
