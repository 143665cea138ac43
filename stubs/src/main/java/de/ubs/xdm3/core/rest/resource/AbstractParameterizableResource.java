// Replacement for the core service's REST client library: a template with parameters and their meta info.
package de.ubs.xdm3.core.rest.resource;

import java.util.ArrayList;
import java.util.List;

import lombok.Getter;

@Getter
public abstract class AbstractParameterizableResource extends AbstractResource {
    private List<Parameter> parameters = new ArrayList<>();
    private List<MetaInfoEntry> metaInfoEntries = new ArrayList<>();

    public MetaInfoEntry getMetaInfoEntry(String field) {
        return metaInfoEntries.stream().filter(m -> m.getField().equals(field)).findFirst().orElse(null);
    }

    @Getter
    public static class Parameter {
        private String name;
    }
}
