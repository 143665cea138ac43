// Replacement for the core service's REST client library: a credential.
package de.ubs.xdm3.core.rest.resource;

public class CredentialResource extends AbstractResource {
}
