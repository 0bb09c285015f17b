// Stand-in for com.pelririo.DdeServerTransactionEvent of the shipped Windows DDE library: one transaction (advise start/stop/request, request, poke, execute) of a client on a topic and item; a listener answers a request through setRequestedData.
package com.pelririo;

public class DdeServerTransactionEvent extends java.util.EventObject {
    private final String topic;
    private final String item;
    private final int format;
    private final byte[] data;
    private final int conversation;
    private final Exception exception;
    private byte[] requestedData;

    public DdeServerTransactionEvent(Object source, String topic, String item, int format, byte[] data, int conversation) {
        this(source, topic, item, format, data, conversation, null);
    }

    public DdeServerTransactionEvent(Object source, String topic, String item, int format, byte[] data, int conversation, Exception exception) {
        super(source);
        this.topic = topic;
        this.item = item;
        this.format = format;
        this.data = data;
        this.conversation = conversation;
        this.exception = exception;
    }

    public String getTopic() { return topic; }
    public String getItem() { return item; }
    public int getFormat() { return format; }
    public byte[] getData() { return data; }
    public int getConversation() { return conversation; }
    public Exception getException() { return exception; }
    public byte[] getRequestedData() { return requestedData; }
    public void setRequestedData(byte[] requestedData) { this.requestedData = requestedData; }
}
