// Stand-in for the engine's API definition beans (stubs/): the engine itself can't be had here.
package io.toro.gloop.api;

public enum ApiAuthType {
    BASIC,
    OAUTH2
}
