// Replacement for the core service's REST client library: how a template parameter is shown and which values it takes.
package de.ubs.xdm3.core.rest.resource;

import de.ubs.xdm3.core.rest.resource.model.DataType;

import java.util.ArrayList;
import java.util.List;

import lombok.Getter;

@Getter
public class MetaInfoEntry {
    private String field;
    private String displayName;
    private DataType type;
    private List<Option> options = new ArrayList<>();

    @Getter
    public static class Option {
        private String value;
    }
}
