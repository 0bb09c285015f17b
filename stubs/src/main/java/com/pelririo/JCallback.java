// Stand-in for com.pelririo.JCallback of the shipped Windows DDE library (a Java method Win32 calls back): holds the object handed to the callback.
package com.pelririo;

public abstract class JCallback {
    private Object privateData;

    public Object getPrivateData() { return privateData; }

    public void setPrivateData(Object data) { privateData = data; }
}
