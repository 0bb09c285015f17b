/*
 * Mutable holder that the native ReadRequest call fills with one incoming request: a message id
 * from the constants below, plus the handle, topic, heartbeat id or handle array that message
 * needs. JniRtdServer reuses one instance across its loop and calls Reset after each handled
 * request.
 */
package com.lanvofen.rtd;

public final class JniRtdRequest {
	private short messageId = 0;
	private int subscriptionHandle = 0;
	private String subscriptionTopic = "";
	private int heartbeatId = 0;
	/**
	 * Null until the first Reset or SetHandlesArray; after Reset it is an empty array.
	 */
	private int[] handlesArray;

	public final static short ermNone		      = 0;
	public final static short ermDisconnectRq     = 3;
	public final static short ermHeartbeatRq      = 5;
	public final static short ermSubscribe        = 7;
	public final static short ermRefresh		  = 8;
	public final static short ermUnsubscribe      = 9;
	public final static short ermUnsubscribeAll   = 11;
	public final static short ermConnectedNtf     = 17;
	public final static short ermDisconnectedNtf  = 18;

	public final void Reset(){
		messageId = 0;
		subscriptionHandle = 0;
		subscriptionTopic = "";
		heartbeatId = 0;
		// Assigns a new array instead of clearing the old one, so an array already handed to a
		// posted task stays intact.
		handlesArray = new int[0];
	}
	
	public final short GetMessageId(){
		return messageId;
	}
	
	public final void SetMessageId(short messageId){
		this.messageId = messageId;
	}
	
	public final int GetSubscriptionHandle(){
		return subscriptionHandle;
	}

	public final void SetSubscriptionHandle(int subscriptionHandle){
		this.subscriptionHandle = subscriptionHandle;
	}

	public final String GetSubscriptionTopic(){
		return subscriptionTopic;
	}

	public final void SetSubscriptionTopic(String subscriptionTopic){
		this.subscriptionTopic = subscriptionTopic;
	}
	
	public final int GetHeartbeatId(){
		return heartbeatId;
	}

	public final void SetHeartbeatId(int heartbeatId){
		this.heartbeatId = heartbeatId;
	}
	
	public final int[] GetHandlesArray(){
		return handlesArray;
	}

	public final void SetHandlesArray(int[] handlesArray){
		this.handlesArray = handlesArray;
	}


}
