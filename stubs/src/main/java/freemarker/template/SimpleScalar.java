// Stand-in for the FreeMarker 1.x ("classic") template API, which no registry serves (FreeMarker 2.3
// on Maven Central has another API). Only the members that the callers use.
package freemarker.template;

/** A text value; empty when null or "". */
public class SimpleScalar implements TemplateScalarModel {
    private final String value;

    public SimpleScalar(String value) {
        this.value = value;
    }

    public boolean isEmpty() {
        return value == null || value.length() == 0;
    }

    public String getAsString() {
        return value;
    }

    public String toString() {
        return value;
    }
}
