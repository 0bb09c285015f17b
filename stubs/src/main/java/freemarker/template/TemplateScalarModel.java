// Stand-in for the FreeMarker 1.x ("classic") template API, which no registry serves (FreeMarker 2.3
// on Maven Central has another API). Only the members that the callers use.
package freemarker.template;

/** A value that renders as text. */
public interface TemplateScalarModel extends TemplateModel {
    String getAsString() throws TemplateModelException;
}
