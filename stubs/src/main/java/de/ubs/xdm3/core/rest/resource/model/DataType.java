// Replacement for the core service's REST client library: the type of a template parameter.
package de.ubs.xdm3.core.rest.resource.model;

public enum DataType {
    STRING, NUMBER, BOOLEAN, OBJECT, COLLECTION
}
