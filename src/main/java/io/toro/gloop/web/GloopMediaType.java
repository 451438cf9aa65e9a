package io.toro.gloop.web;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.springframework.http.MediaType;

/**
 * Range of supported media types grouped by the semantic identification.
 *
 */
public enum GloopMediaType {
    /**
     * The "*+json" entry lets includes() accept suffixed subtypes such as application/hal+json.
     */
    JSON(Arrays.asList(
            new MediaType("application", "json", StandardCharsets.UTF_8),
            new MediaType("application", "*+json", StandardCharsets.UTF_8))),
    XML(Arrays.asList(
            new MediaType("application", "xml", StandardCharsets.UTF_8),
            new MediaType("text", "xml", StandardCharsets.UTF_8),
            new MediaType("application", "*+xml", StandardCharsets.UTF_8))),
    YAML(Arrays.asList(
            new MediaType("text", "yaml", StandardCharsets.UTF_8),
            new MediaType("text", "vnd.yaml", StandardCharsets.UTF_8),
            new MediaType("text", "x-yaml", StandardCharsets.UTF_8),
            new MediaType("application", "x-yaml", StandardCharsets.UTF_8))),
    ;

    private List<MediaType> scopes;

    GloopMediaType(List<MediaType> scopes) {
        this.scopes = scopes;
    }

    /**
     * Check whether the given media type is supported or not.
     *
     * @param type the media type to check
     * @return true/false
     */
    public boolean supports(MediaType type) {
        // A null type is never supported.
        if (type == null) return false;
        for (MediaType scope : scopes) if (scope.includes(type)) return true;
        return false;
    }

    /**
     * Get all covered media types by scopes.
     *
     * @return an unmodifiable list of the covered media types
     */
    public List<MediaType> mediaTypes() {
        // A read-only view over the enum constant's own list.
        return Collections.unmodifiableList(scopes);
    }

    /**
     * Get an unmodifiable list of all supported media types, sorted by specificity.
     *
     * @return the list of all supported media types
     */
    public static List<MediaType> supportedMediaTypes() {
        List<MediaType> mediaTypes = new ArrayList<>();
        for (GloopMediaType mediaType : values()) mediaTypes.addAll(mediaType.scopes);
        MediaType.sortBySpecificity(mediaTypes);
        return Collections.unmodifiableList(mediaTypes);
    }
}
