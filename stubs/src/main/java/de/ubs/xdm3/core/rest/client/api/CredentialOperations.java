// Replacement for the core service's REST client library: operations on credentials.
package de.ubs.xdm3.core.rest.client.api;

import de.ubs.xdm3.core.rest.resource.CredentialResource;

import java.util.List;

public interface CredentialOperations {

    List<CredentialResource> list();
}
