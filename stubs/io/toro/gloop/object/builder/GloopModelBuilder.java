// Stand-in for the engine's model builder (stubs/): the engine itself can't be had here.
package io.toro.gloop.object.builder;

import io.toro.gloop.object.property.GloopModel;
import io.toro.gloop.object.property.GloopObject;

public final class GloopModelBuilder {

    private final GloopModel model;

    private GloopModelBuilder(String name) {
        this.model = new GloopModel(name);
    }

    public static GloopModelBuilder New(String name) {
        return new GloopModelBuilder(name);
    }

    public GloopModelBuilder property(GloopObject property) {
        model.addChild(property);
        return this;
    }

    public GloopModelBuilder property(GloopStringBuilder property) {
        return property(property.build());
    }

    public GloopModelBuilder namespaceUri(String namespaceUri) {
        model.setNamespaceUri(namespaceUri);
        return this;
    }

    public GloopModel build() {
        return model;
    }
}
