package com.lanvofen.util.beans;

import com.lanvofen.util.Debug;
import com.lanvofen.util.FastVector;
import com.lanvofen.util.i18n.LanguageManager;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.io.Serializable;

/**
 * <p/>
 * A protype implementation of an emulation of property change events for non-bean classes. To use this is
 * simple. Subclass this object, and use the firePropertyChange() method to report events. The following
 * methods are all provided:
 * <p/>
 * <p/>
 * <ul>
 * <p/>
 * <li><code> addPropertyListener </code>
 * <p/>
 * </li>
 * <p/> <li><code> removePropertyListener </code>
 * <p/> </li>
 * <p/> <li><code> firePropertyChange</code>
 * <p/> </li>
 * <p/>
 * <p/>
 * <p/>
 * </ul>
 * <p/>
 * <p/>
 * <p/>
 * All you need to do to take advantage of this feature is to add PropertyChangeEvent objects in the usual
 * way. That is, all property changing methods must have the form:
 * <p/>
 * <p/> public void setXXX( PropertyChangeEvent evt ) { source.firePropertyChange("SOMETHING", oldValue,
 * newValue); }
 * <p/>
 * <p/> Where XXX is the object to set, and "SOMETHING" is the name of the property.
 * <p/>
 * If you want to take advantage of the PropertyChangeSupport functionality, you need to have a constructor
 * for your object. This must call the baseclass constructor. For example: <p><p> public MyClass {<p> public
 * MyClass() { super(); } } </p> <p> This allows you to add a propertyListener instance. For example: <p>
 * <p> aClass.addPropertyListener("SOMETHING", listener); <p> Wow, cool huh?
 */
abstract public class OurPropertyChangeSupport implements Serializable, EventSource {

    /**
     * Create an instance of this class. Remember to subclass this and call the base class contructor.
     */
    public OurPropertyChangeSupport() {
        super();

        // Holds Node entries in registration order; dispatch walks them in that order.
        listeners = new FastVector();
    }

    /**
     * We need to be able to add listeners for particular notifications. This specialized registry allows this
     * action.
     *
     * @param name     the object property to listen for.
     * @param listener the object to send the notifications to.
     */
    public final void addPropertyListener(String name, PropertyChangeListener listener) {
        if (Debug.parametersChecked) {
            Debug.requireTrue(name != null);
            Debug.requireTrue(listener != null);
        }

        // Duplicates are not filtered: a listener added twice for one name is notified twice and
        // must be removed twice.
        listeners.append(new Node(name, listener));
    }

    /**
     * This method removes a listener of a particular property. When the object to which the listener is
     * attached changes the property on which the listener has set itself, notifications will cease to the
     * listener if this method is invoked.
     *
     * @param name     the object property to listen for.
     * @param listener the object to send the notifications to.
     */
    public final void removePropertyListener(String name, PropertyChangeListener listener) {
        if (Debug.parametersChecked) {
            Debug.requireTrue(name != null);
            Debug.requireTrue(listener != null);
        }

        PropertyChangeListener otherListener = listener;
        String otherPropertyName = name;
        OurPropertyChangeSupport otherOurPropertyChangeSupport = this;
        String propertyName;
        Node node;
        int size = listeners.count();

        // Only the first entry matching both the listener, by identity, and the name, by equals,
        // is removed.
        for (int i = 0; i < size; i++) {
            node = (Node) otherOurPropertyChangeSupport.listeners.get(i);
            propertyName = node.getProperty();

            if ((otherListener == node.getListener()) && (((propertyName == null) && (otherPropertyName == null)) || ((propertyName != null) && (otherPropertyName != null) & propertyName.equals(otherPropertyName)))) {
                otherOurPropertyChangeSupport.listeners.deleteAt(i);
                return;
            }
        }

        // Removing an unregistered listener is silently ignored unless parameter checking is on,
        // where it fails.
        if (Debug.parametersChecked) {
            Debug.requireTrueWithMessage(false, "Listener not found.");
        }
    }

    /**
     * When this object wants to generate a boolean notification, this method is called.
     *
     * @param property the object property to listen for.
     * @param oldValue the old value of the property.
     * @param newValue the new value of the property.
     */
    protected final void firePropertyChange(String property, boolean oldValue, boolean newValue) {
        // Primitive values are boxed so every overload sends the same event type.
        dispatchEvent(new PropertyChangeEvent(this, property, new Boolean(oldValue), new Boolean(newValue)));
    }

    /**
     * When this object wants to generate an integer notification, this method is called.
     *
     * @param property the object property to listen for.
     * @param oldValue the old value of the property.
     * @param newValue the new value of the property.
     */
    protected final void firePropertyChange(String property, int oldValue, int newValue) {
        dispatchEvent(new PropertyChangeEvent(this, property, new Integer(oldValue), new Integer(newValue)));
    }

    /**
     * When this object wants to generate a double notification, this method is called.
     *
     * @param property the object property to listen for.
     * @param oldValue the old value of the property.
     * @param newValue the new value of the property.
     */
    protected final void firePropertyChange(String property, double oldValue, double newValue) {
        dispatchEvent(new PropertyChangeEvent(this, property, new Double(oldValue), new Double(newValue)));
    }

    /**
     * When this object wants to generate an object type notification, this method is called.
     *
     * @param property the object property to listen for.
     * @param oldValue the old value of the property.
     * @param newValue the new value of the property.
     */
    protected final void firePropertyChange(String property, Object oldValue, Object newValue) {
        // Unlike java.beans.PropertyChangeSupport, equal old and new values are not filtered, so
        // every call dispatches.
        dispatchEvent(new PropertyChangeEvent(this, property, oldValue, newValue));
    }

    private void dispatchEvent(PropertyChangeEvent event) {
        String myProperty;
        PropertyChangeListener myListener;
        int size = listeners.count();
        Node node;

        // The count is read once, so listeners appended during dispatch are not reached in this
        // pass.
        for (int i = 0; i < size; i++) {
            node = (Node) listeners.get(i);
            myProperty = node.getProperty();
            myListener = node.getListener();

            String eventName = event.getPropertyName();

            // A node with a null name receives every event, and an event with a null name reaches
            // only such nodes; these arise only when parameter checking is off.
            if ((myProperty == null) || (((eventName != null) && (myProperty != null) && eventName.equals(myProperty)))) {
                myListener.propertyChange(event);
            }
        }
    }

    private FastVector listeners;
    final public static LanguageManager languageManager = LanguageManager.getInstance();

    /**
     * Pairs a property name with its listener; as an inner class each node also refers to its
     * enclosing object.
     */
    final class Node {

        public Node(String property, PropertyChangeListener listener) {
            this.property = property;
            this.listener = listener;
        }

        public final String getProperty() {
            return property;
        }

        public final PropertyChangeListener getListener() {
            return listener;
        }

        private PropertyChangeListener listener;
        private String property;
    }
}
