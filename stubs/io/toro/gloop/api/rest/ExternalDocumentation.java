// Stand-in for the engine's API definition beans (stubs/): the engine itself can't be had here.
package io.toro.gloop.api.rest;

public class ExternalDocumentation {

    private String description;
    private String url;

    public String getDescription() { return description; }

    public void setDescription(String description) { this.description = description; }

    public String getUrl() { return url; }

    public void setUrl(String url) { this.url = url; }
}
