// Replacement for the core service's REST client library: the entry to the core service's operations.
package de.ubs.xdm3.core.rest.client.api;

public interface CoreOperations {

    /** Reads the resource at a self href. */
    <T> T find(String href, Class<T> type);

    CredentialOperations credentialOperations();

    TaskTemplateOperations taskTemplateOperations();

    WorkflowTemplateOperations workflowTemplateOperations();
}
