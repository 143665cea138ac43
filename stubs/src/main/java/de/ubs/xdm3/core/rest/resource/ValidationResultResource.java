// Replacement for the core service's REST client library: one entry of a 412 answer.
package de.ubs.xdm3.core.rest.resource;

import lombok.Getter;

@Getter
public class ValidationResultResource {
    private String message;
}
