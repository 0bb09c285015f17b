// Stand-in for the FreeMarker 1.x ("classic") template API, which no registry serves (FreeMarker 2.3
// on Maven Central has another API). Only the members that the callers use.
package freemarker.template;

import java.util.Iterator;

/** The store a template was taken from. */
public interface TemplateCache {
    void addCacheListener(CacheListener listener);

    void removeCacheListener(CacheListener listener);

    Iterator listCachedFiles();

    void startAutoUpdate();

    void stopAutoUpdate();
}
