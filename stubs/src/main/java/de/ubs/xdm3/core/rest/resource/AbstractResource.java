// Replacement for the core service's REST client library: a resource with a display name and links by relation.
package de.ubs.xdm3.core.rest.resource;

import java.util.HashMap;
import java.util.Map;
import java.util.Optional;

import lombok.Getter;

@Getter
public abstract class AbstractResource {
    private String displayName;
    private Map<String, String> links = new HashMap<>();

    public String getSelfHref() {
        return links.get("self");
    }

    public Optional<String> getLink(String rel) {
        return Optional.ofNullable(links.get(rel));
    }
}
