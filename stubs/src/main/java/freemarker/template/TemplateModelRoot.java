// Stand-in for the FreeMarker 1.x ("classic") template API, which no registry serves (FreeMarker 2.3
// on Maven Central has another API). Only the members that the callers use.
package freemarker.template;

/** The top-level hash a template is processed against. */
public interface TemplateModelRoot extends TemplateHashModel {
}
