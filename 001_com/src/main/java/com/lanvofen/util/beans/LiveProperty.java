/*
 * Binds one named property of an EventSource to a getter and setter found by reflection, and
 * passes the source's change events on to LivePropertyListener objects. The constructor resolves
 * the methods once, and get and set invoke them, wrapping any failure with PackagedException. Each
 * instance registers one MyPropertyChangeListener with the source when the first listener arrives
 * and removes it when the last one leaves; that listener reads the listeners vector directly.
 */
package com.lanvofen.util.beans;

import com.lanvofen.util.Debug;
import com.lanvofen.util.FastVector;
import com.lanvofen.util.JVMProperties;
import com.lanvofen.util.PackagedException;
import com.ms.security.PermissionID;
import com.ms.security.PolicyEngine;

import java.lang.reflect.Method;

import netscape.security.PrivilegeManager;

/**
 *
 * A means to get, set and be notified when a property changes the current value.
 *
 */
public final class LiveProperty {

    /**
     * Construct a property "handler" with these parameters.
     *
     * @param source The source of the property value
     *
     * @param propertyName String
     */
    public LiveProperty(EventSource source, String propertyName) {
        try {
            if (Debug.parametersChecked) {
                Debug.requireTrue(source != null);
                Debug.requireTrue(propertyName != null);
            }

            Class myClass = source.getClass();
            // Only the first letter is raised, so "color" gives getColor and setColor.
            String initialCapPropertyName = propertyName.substring(0, 1).toUpperCase() + propertyName.substring(1);
            String getName = "get" + initialCapPropertyName;
            String setName = "set" + initialCapPropertyName;

            // Privileges are requested before reflection on the Netscape and Microsoft virtual
            // machines; other VMs skip this step.
            if (JVMProperties.isNetscape)
			{
				PrivilegeManager privilegeManager;
				privilegeManager = PrivilegeManager.getPrivilegeManager();
				privilegeManager.enablePrivilege("UniversalConnect");
				privilegeManager = PrivilegeManager.getPrivilegeManager();
				privilegeManager.enablePrivilege("UniversalSetFactory");
		    } else if (JVMProperties.isMicrosoft) {
                PolicyEngine.assertPermission(PermissionID.REFLECTION);
            }

            try {
                // A missing getter is not yet an error; it only leaves getter null.
                getter = myClass.getMethod(getName);
            } catch (Exception e) {
                getter = null;
            }

            try {
                // The setter must take the getter's return type. With no getter this call throws,
                // the exception is caught and setter stays null, so a set-only property is never
                // found.
                setter = myClass.getMethod(setName, new Class[]{getter.getReturnType()});
            } catch (Exception e) {
                setter = null;
            }

            // The property is rejected only when both lookups fail; the outer catch wraps this
            // exception like any other failure.
            if ((getter == null) && (setter == null)) {
                throw new IllegalArgumentException("Property not found: " + propertyName);
            }

            this.source = source;
            this.propertyName = propertyName;
        } catch (Exception e) {
            Exception e2 = e;

            throw PackagedException.wrap(e2);
        }
    }

    /**
     * Get the property value
     */
    public final Object get() {
        try {
            // A property with no getter fails here with a wrapped exception rather than returning
            // null.
            return getter.invoke(source, NO_ARGS);
        } catch (Exception e) {
            Exception e2 = e;

            throw PackagedException.wrap(e2);
        }
    }

    /**
     * Set the property value
     */
    public final void set(Object newValue) {
        try {
            setter.invoke(source, new Object[]{newValue});
        } catch (Exception e) {
            Exception e2 = e;

            throw PackagedException.wrap(e2);
        }
    }

    /**
     * Add a listener to be notified about changes to the object.
     *
     * @param propertyChangedListener PropertyListener
     */
    public final void addListener(LivePropertyListener propertyChangedListener) {
        if (Debug.parametersChecked) {
            Debug.requireTrue(propertyChangedListener != null);
            Debug.requireTrue(!listeners.includes(propertyChangedListener));
        }

        // The source is subscribed only on the first listener, so it holds at most one
        // registration of changeListener for this property.
        if (listeners.isEmpty()) {
            source.addPropertyListener(propertyName, changeListener);
        }

        listeners.append(propertyChangedListener);
    }

    /**
     * Remove a listener.
     *
     * @param propertyChangeListener PropertyListener
     */
    public final void removeListener(LivePropertyListener propertyChangeListener) {
        if (Debug.parametersChecked) {
            Debug.requireTrue(propertyChangeListener != null);
            Debug.requireTrue(listeners.includes(propertyChangeListener));
        }

        listeners.delete(propertyChangeListener);

        // Unsubscribes once the last listener leaves, matching the single subscription made in
        // addListener.
        if (listeners.isEmpty()) {
            source.removePropertyListener(propertyName, changeListener);
        }
    }

    /**
     * @return String
     */
    public final String getPropertyName() {
        return propertyName;
    }

    private Method getter;
    private Method setter;
    private EventSource source;
    private String propertyName;
    /**
     * Package access lets MyPropertyChangeListener iterate these listeners when an event arrives.
     */
    FastVector listeners = new FastVector();
    /**
     * Created once per instance and passed to both add and remove, so removal matches the same
     * object.
     */
    private MyPropertyChangeListener changeListener = new MyPropertyChangeListener(this);
    private final static Object[] NO_ARGS = new Object[0];
}
