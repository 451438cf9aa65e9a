// Stand-in for the engine's API definition beans (stubs/): the engine itself can't be had here.
package io.toro.gloop.api.rest;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.dataformat.yaml.YAMLMapper;

import io.toro.gloop.api.Api;

import java.util.ArrayList;
import java.util.List;

public class RestApi extends Api {

    private String name;
    private String basePath = "";
    private List<String> consumes;
    private List<String> produces;
    private List<Path> paths = new ArrayList<>();
    private Info info;
    private ExternalDocumentation externalDocumentation;
    private List<Tag> tags;

    public String getName() { return name; }

    public void setName(String name) { this.name = name; }

    public String getBasePath() { return basePath; }

    public void setBasePath(String basePath) { this.basePath = basePath; }

    public List<String> getConsumes() { return consumes; }

    public void setConsumes(List<String> consumes) { this.consumes = consumes; }

    public List<String> getProduces() { return produces; }

    public void setProduces(List<String> produces) { this.produces = produces; }

    public List<Path> getPaths() { return paths; }

    public void setPaths(List<Path> paths) { this.paths = paths; }

    public Info getInfo() { return info; }

    public void setInfo(Info info) { this.info = info; }

    public ExternalDocumentation getExternalDocumentation() { return externalDocumentation; }

    public void setExternalDocumentation(ExternalDocumentation externalDocumentation) { this.externalDocumentation = externalDocumentation; }

    public List<Tag> getTags() { return tags; }

    public void setTags(List<Tag> tags) { this.tags = tags; }

    /** This definition as YAML, in the form it is read from. */
    public String marshall() {
        try {
            return new YAMLMapper().setSerializationInclusion(com.fasterxml.jackson.annotation.JsonInclude.Include.NON_NULL)
                                   .writeValueAsString(this);
        } catch (JsonProcessingException e) {
            throw new IllegalStateException(e);
        }
    }
}
