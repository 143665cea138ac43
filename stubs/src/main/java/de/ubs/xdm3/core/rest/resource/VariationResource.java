// Replacement for the core service's REST client library: a resource whose links carry display names, such as the task template types.
package de.ubs.xdm3.core.rest.resource;

import java.util.HashMap;
import java.util.Map;

import lombok.Getter;

@Getter
public class VariationResource extends AbstractResource {
    private Map<String, String> linkDisplayNames = new HashMap<>();
}
