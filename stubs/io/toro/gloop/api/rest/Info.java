// Stand-in for the engine's API definition beans (stubs/): the engine itself can't be had here.
package io.toro.gloop.api.rest;

public class Info {

    private String title;
    private String version;

    public String getTitle() { return title; }

    public void setTitle(String title) { this.title = title; }

    public String getVersion() { return version; }

    public void setVersion(String version) { this.version = version; }
}
