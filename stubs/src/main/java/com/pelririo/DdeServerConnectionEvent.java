// Stand-in for com.pelririo.DdeServerConnectionEvent of the shipped Windows DDE library: a client's connect, register or unregister on a DDE server.
package com.pelririo;

public class DdeServerConnectionEvent extends java.util.EventObject {
    private final String service;
    private final String topic;
    private final int instanceId;
    private final Exception exception;

    public DdeServerConnectionEvent(Object source, String service, String topic, int instanceId) {
        this(source, service, topic, instanceId, null);
    }

    public DdeServerConnectionEvent(Object source, String service, String topic, int instanceId, Exception exception) {
        super(source);
        this.service = service;
        this.topic = topic;
        this.instanceId = instanceId;
        this.exception = exception;
    }

    public String getService() { return service; }
    public String getTopic() { return topic; }
    public int getInstanceId() { return instanceId; }
    public Exception getException() { return exception; }
}
