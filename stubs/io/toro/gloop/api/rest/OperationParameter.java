// Stand-in for the engine's API definition beans (stubs/): the engine itself can't be had here.
package io.toro.gloop.api.rest;

/** A parameter of an operation; one without a type is the body. */
public class OperationParameter {

    private String name;
    private OperationParameterType type;
    private String description;
    private boolean deprecated;

    public OperationParameter() {
    }

    public OperationParameter(String name, String description) {
        this(name, null, description);
    }

    public OperationParameter(String name, OperationParameterType type, String description) {
        this.name = name;
        this.type = type;
        this.description = description;
    }

    public String getName() { return name; }

    public void setName(String name) { this.name = name; }

    public OperationParameterType getType() { return type; }

    public void setType(OperationParameterType type) { this.type = type; }

    public String getDescription() { return description; }

    public void setDescription(String description) { this.description = description; }

    public boolean isDeprecated() { return deprecated; }

    public void setDeprecated(boolean deprecated) { this.deprecated = deprecated; }

    @Override
    public String toString() { return type + " " + name; }
}
