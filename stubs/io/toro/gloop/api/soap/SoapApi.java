// Stand-in for the engine's API definition beans (stubs/): the engine itself can't be had here.
package io.toro.gloop.api.soap;

import io.toro.gloop.api.Api;

import java.util.ArrayList;
import java.util.List;

/** A SOAP API: its operations are service names. */
public class SoapApi extends Api {

    private String name;
    private List<String> operations = new ArrayList<>();
    private String documentation;

    public String getName() { return name; }

    public void setName(String name) { this.name = name; }

    public List<String> getOperations() { return operations; }

    public void setOperations(List<String> operations) { this.operations = operations; }

    public String getDocumentation() { return documentation; }

    public void setDocumentation(String documentation) { this.documentation = documentation; }
}
