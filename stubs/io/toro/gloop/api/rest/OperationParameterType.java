// Stand-in for the engine's API definition beans (stubs/): the engine itself can't be had here.
package io.toro.gloop.api.rest;

public enum OperationParameterType {
    PATH,
    QUERY,
    HEADER,
    COOKIE,
    FORM
}
