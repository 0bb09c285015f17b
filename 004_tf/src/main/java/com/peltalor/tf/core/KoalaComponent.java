/*
 * Defines the Swing base class that every editable test extends: a component that shows its own
 * editing widgets, converts between them and a data object of type E through set and get, and runs
 * its check in test. The data source calls set with the object it reads from storage and saves
 * whatever get returns, so the two must round-trip. The framework compares the result of test with
 * SUCCESS using equals and runs it off the Swing event thread. It calls dispose on the outgoing
 * component each time another one replaces it in the editor area.
 */
package com.peltalor.tf.core;

import javax.swing.JComponent;

/**
 * Base class that provides a common interface to test components.
 * 
 * In order to create a new test one needs to extend this class and provide
 * implementations of the set(),get(), test() methods. Any data that is required
 * to configure the test <b>Must</b> be provided in the form of a JComponent
 * within a KoalaComponent's implementation.
 * 
 * 
 */
public abstract class KoalaComponent<E> extends JComponent {

    private static final long serialVersionUID = -1L;

    /**
     * If the string returned from the <code>test</code> is equal to this 
     * String, then the test is assumed to have succeeded, otherwise the
     * test will have the String displayed to the user.
     */
    public static final String SUCCESS = "SUCCESS";

    /**
     * This method should take a User Defined Object and use the provided 
     * JComponents to populate the data related to the test. For example 
     * if your test uses provides a JTextField where the user enter his/her
     * name, and then your User Defined Object is a simple String object then
     * the implementation of this method would simply call the set method 
     * of a JTextField. 
     *
     * @param data A User Defined Object.
     */
    public abstract void set( E data );

    /**
     * This method should take the information from the swing components and 
     * assemble an User Defined Object that represents a test.   
     * 
     * @return A User Defined Object
     */
    public abstract E get();

    /**
     * The implementer should provide an experiment where pre,test & post
     * conditions can be verified. In case of a successful test run it is 
     * expected to return the String "SUCCESS". Otherwise it should return
     * some short description about why it failed. 
     *
     * @return A String that is short and concise as the current implementation
     * displays the String returned in a message box
     * @throws Exception when an unexpected condition occurs during the test.
     * 
     */
    public abstract String test() throws Exception;

    /**
     * Generic cleanup method, this method will be called before this object 
     * will be replaced by another KoalaComponent. 
     */
    public void dispose(){
    }
}
