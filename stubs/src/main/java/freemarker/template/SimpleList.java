// Stand-in for the FreeMarker 1.x ("classic") template API, which no registry serves (FreeMarker 2.3
// on Maven Central has another API). Only the members that the callers use.
package freemarker.template;

import java.util.ArrayList;
import java.util.List;

/** An ordered list of values. */
public class SimpleList implements TemplateModel {
    private final List<TemplateModel> values = new ArrayList<TemplateModel>();

    public void add(TemplateModel value) {
        values.add(value);
    }

    public boolean isEmpty() {
        return values.isEmpty();
    }
}
