// Replacement for the core service's REST client library: the state of an execution.
package de.ubs.xdm3.core.rest.resource.model;

public enum ExecutionStatus {
    UNKNOWN, WAITING, RUNNING, FINISHED, CANCELED, REJECTED, ERROR
}
