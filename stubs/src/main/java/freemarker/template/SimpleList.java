// Stand-in for the FreeMarker 1.x ("classic") template API, which no registry serves (FreeMarker 2.3
// on Maven Central has another API). Only the members that the callers use.
package freemarker.template;

import java.util.ArrayList;
import java.util.List;

/** An ordered list of values. */
public class SimpleList implements TemplateListModel {
    private final List<TemplateModel> values = new ArrayList<TemplateModel>();
    private int position;

    public void add(TemplateModel value) {
        values.add(value);
    }

    public boolean hasNext() {
        return position < values.size();
    }

    public TemplateModel next() throws TemplateModelException {
        if (position >= values.size()) {
            throw new TemplateModelException("List end already reached.");
        }
        return values.get(position++);
    }

    public void rewind() {
        position = 0;
    }

    public boolean isRewound() {
        return position == 0;
    }

    public TemplateModel get(int index) {
        return values.get(index);
    }

    public boolean isEmpty() {
        return values.isEmpty();
    }
}
