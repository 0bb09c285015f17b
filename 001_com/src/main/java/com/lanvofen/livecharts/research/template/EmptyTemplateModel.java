/*
 * A FreeMarker hash that returns the same scalar for any key and never reports itself empty; EMPTY
 * uses the text "[ ]".
 */
package com.lanvofen.livecharts.research.template;

import freemarker.template.SimpleScalar;
import freemarker.template.TemplateHashModel;
import freemarker.template.TemplateModel;

public final class EmptyTemplateModel implements TemplateHashModel {
    public final static EmptyTemplateModel EMPTY = new EmptyTemplateModel("[ ]");

    private SimpleScalar scalar;

    public EmptyTemplateModel(String empty) {
        scalar = new SimpleScalar(empty);
    }

    public final TemplateModel get(String key) {
        return scalar;
    }

    public final boolean isEmpty() {
        return false;
    }
}
