// Stand-in for the FreeMarker 1.x ("classic") template API, which no registry serves (FreeMarker 2.3
// on Maven Central has another API). Only the members that the callers use.
package freemarker.template;

import java.util.List;

/** A function a template calls as ${name(a, b)}; the arguments arrive as strings. */
public interface TemplateMethodModel extends TemplateModel {
    TemplateModel exec(List arguments) throws TemplateModelException;
}
