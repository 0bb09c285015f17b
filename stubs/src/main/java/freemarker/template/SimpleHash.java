// Stand-in for the FreeMarker 1.x ("classic") template API, which no registry serves (FreeMarker 2.3
// on Maven Central has another API). Only the members that the callers use.
package freemarker.template;

import java.util.HashMap;
import java.util.Map;

/** Named values. */
public class SimpleHash implements TemplateModelRoot {
    private final Map<String, TemplateModel> values = new HashMap<String, TemplateModel>();

    public void put(String key, TemplateModel value) {
        values.put(key, value);
    }

    public void put(String key, String value) {
        values.put(key, new SimpleScalar(value));
    }

    public TemplateModel get(String key) {
        return values.get(key);
    }

    public boolean isEmpty() {
        return values.isEmpty();
    }
}
