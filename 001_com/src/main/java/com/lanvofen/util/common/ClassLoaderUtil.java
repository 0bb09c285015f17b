package com.lanvofen.util.common;

public class ClassLoaderUtil {

    /**
     * Get the current classloader.  Attempt to resolve the classloader from the
     * context of the current thread.  If not successful, then base it off the
     * ClassLoaderUtil class.
     *
     * @return the class loader to use
     */
    public static ClassLoader getClassLoader() {
        Class c = ClassLoaderUtil.class;
        // The context loader is preferred so classes resolve as the running thread sees them; it
        // can be null, hence the fallback.
        ClassLoader classLoader = Thread.currentThread().getContextClassLoader();
        if( classLoader == null ) {
            // Fall back to the loader of this class
            classLoader = c.getClassLoader();
        }
        return classLoader;
    }
}
