package io.toro.gloop.web.api;

import io.toro.gloop.object.property.GloopModel;

import java.util.Optional;

public final class Specs {

    private Specs() {
        throw new AssertionError();
    }

    /**
     * A {@code GloopModel} with a reference and no properties of its own is an alias to another model.
     * @param model to check
     * @return the reference if defined and the model holds no property, an empty {@code Optional} otherwise
     */
    public static Optional<String> referenceOf(GloopModel model) {
        // A reference alone is not enough: a model that also holds properties is not treated as an
        // alias.
        if ((model.getReference() != null) && model.getGloopProperties(false).size() == 0) {
            return Optional.of(model.getReference());
        }
        return Optional.empty();
    }
}
