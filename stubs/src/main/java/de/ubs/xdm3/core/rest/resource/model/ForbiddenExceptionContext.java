// Replacement for the core service's REST client library: the body of a 403 answer.
package de.ubs.xdm3.core.rest.resource.model;

import java.util.List;

import lombok.Getter;

@Getter
public class ForbiddenExceptionContext {
    private String type;
    private String displayName;
    private String username;
    private List<String> accessTypes;
}
