/*
 * A model provider that also supplies its template and renders that template with its model to
 * text.
 */
package com.lanvofen.livecharts.research.template;

import freemarker.template.Template;
import freemarker.template.TemplateModelRoot;

public interface TemplateAndModelProvider extends ModelProvider {

    Template getTemplate();
    TemplateModelRoot getModel();
    String render();
}
