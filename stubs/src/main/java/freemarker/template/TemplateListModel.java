// Stand-in for the FreeMarker 1.x ("classic") template API, which no registry serves (FreeMarker 2.3
// on Maven Central has another API). Only the members that the callers use.
package freemarker.template;

/** A list walked by the list directive (rewind, then next while hasNext), or read by index. */
public interface TemplateListModel extends TemplateModel {
    boolean hasNext() throws TemplateModelException;

    TemplateModel next() throws TemplateModelException;

    void rewind() throws TemplateModelException;

    boolean isRewound() throws TemplateModelException;

    TemplateModel get(int index) throws TemplateModelException;
}
