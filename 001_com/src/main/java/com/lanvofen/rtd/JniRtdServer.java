/*
 * Runs the native RTD connection on its own thread. start launches run, which retries Connect
 * every 5 seconds while disconnected; once connected, it polls ReadRequest and posts subscription
 * requests to the event queue so that JavaRTDServer handles them there, while heartbeats are
 * answered on the polling thread. stop sets stopRequested and waits about five seconds for run to
 * disconnect and set runFinished. The volatile flags are shared between the polling thread and the
 * caller of stop.
 */
package com.lanvofen.rtd;

import com.lanvofen.jmaf.util.DateTime;
import com.lanvofen.logging.Logger;
import com.lanvofen.util.EventPoster;

public class JniRtdServer implements Runnable {
	private static final Logger logger = Logger.getLogger(JniRtdServer.class);

	private JavaRTDServer rtdServer = null;
	private String serviceName = null;
	private String clientName = null;
	private int intervalMs = 0;
	private String stopReason = "";
	
    public static final byte ertNone        = 0x00;
    public static final byte ertInteger		= 0x01;
    public static final byte ertLong		= 0x02;
    public static final byte ertDouble		= 0x03;
    public static final byte ertBool		= 0x04;
    public static final byte ertStringA		= 0x05;
    public static final byte ertStringW		= 0x06;
    public static final byte ertStringB		= 0x07;
    public static final byte ertDate		= 0x08;
    public static final byte ertTime		= 0x09;
    
    private volatile boolean running = false;
    private volatile boolean runFinished = false;
    private volatile boolean stopRequested = false;
	
	/**
	 * Because the native library is loaded first, a load failure surfaces here as an exception.
	 */
	public JniRtdServer() throws Exception{
		if (!JavaRTDLoader.extractAndLoadDLL())
			throw new Exception("JavaRTDServer exception!");
	}
	
	public void start(String serviceName, String clientName, int intervalMs, JavaRTDServer rtdServer){
		this.rtdServer = rtdServer;
		this.serviceName = serviceName;
		this.clientName = clientName;
		this.intervalMs = intervalMs;
		running = true;
		new Thread(this).start();
	}
	
	public void stop(String reason){
		stopReason = reason;
		
		// When run was never started, only the reason is recorded.
		if (running) {
			stopRequested = true;
			// Wakes run from wait(5000). Since run holds this monitor for its whole loop except
			// while waiting, this block enters only while run waits, before it starts, or after it
			// returns.
			synchronized (this) {
				this.notify();
			}

			//make sure we don't lock here, wait for 5 seconds then move on
			int ndx = 0;
			// Polls every 100 ms and gives up after 49 sleeps, about 4.9 seconds, or on an
			// interrupt.
			while (!runFinished) {
				ndx++;
				if (ndx<50) {
					try	{
						Thread.currentThread().sleep(100);
					} catch (InterruptedException e) {
						break;
					}
				} else break;
			}

			// The flags are cleared whether or not run finished in time.
			running = false;
			stopRequested = false;
			runFinished = false;
		}

	}

	/* (non-Javadoc)
	 * @see java.lang.Runnable#run()
	 */
	public synchronized void run() {

		running = true;
		JniRtdRequest request = new JniRtdRequest();
		while(!stopRequested){
			
			if(IsConnected()){
				// Only a request actually read is dispatched, and the 50 ms timeout keeps the loop
				// checking stopRequested.
				if(ReadRequest(request, 50)){
					switch(request.GetMessageId()){
						case JniRtdRequest.ermNone:
							continue;
						case JniRtdRequest.ermSubscribe:
							// Values are copied into final locals before posting because request
							// is reset and refilled on later passes, possibly before the posted
							// task runs.
							final String topic = request.GetSubscriptionTopic();
							final int handle = request.GetSubscriptionHandle();
							EventPoster.postToEventQueue(new Runnable(){
								public final void run() {
									rtdServer.OnSubscribe(topic, handle);
								}				
							});
							break;
						case JniRtdRequest.ermRefresh:
							final int[] handles = request.GetHandlesArray();
							EventPoster.postToEventQueue(new Runnable(){
								public final void run() {
									rtdServer.OnRefresh(handles);
								}				
							});
							break;						
						case JniRtdRequest.ermUnsubscribe:
							final int h = request.GetSubscriptionHandle();
							EventPoster.postToEventQueue(new Runnable(){
								public final void run() {
									rtdServer.OnUnsubscribe(h);
								}				
							});
							break;
						case JniRtdRequest.ermDisconnectRq:
							logger.warn("RTD: Received disconnect notification");
							// After Disconnect, the next pass sees IsConnected as false and tries
							// to reconnect.
							Disconnect("Received disconnect notification");
							// fall through: a disconnect drops all subscriptions
						case JniRtdRequest.ermUnsubscribeAll:
							EventPoster.postToEventQueue(new Runnable(){
								public final void run() {
									rtdServer.OnUnsubscribeAll();
								}				
							});
							break;							
						case JniRtdRequest.ermHeartbeatRq:
							SendHeartbeat(request.GetHeartbeatId());
							break;
						default:
							logger.warn("RTD: Unrecognized request:"+request.GetMessageId());
							break;
					}
					request.Reset();
				}
				
			} else {
				if(Connect(serviceName, clientName, intervalMs))
					try{
						// Failures of the build lookup are caught so that the loop keeps running
						// right after connecting.
						logger.info("RTD server started (client build: "+getClientBuildNumber()+").");
           			} catch(Throwable e) {}
				else{
					try{
						// Releases the monitor for up to 5 seconds; stop's notify cuts the wait
						// short, and an interrupt ends the loop.
						wait(5000);
					}catch(InterruptedException ex){
						break;
					}
				}
			}
		}
		
		// Reached on stop or interrupt; runFinished is set last, so stop sees it only after
		// Disconnect returns.
		Disconnect(stopReason);
		runFinished = true;

	}
	
	public native String			getListSeparator();
	
    public native boolean		Connect(String serviceName, String clientName, int requestIntervalMs);
    public native void			Disconnect(String reason);
    public native boolean		IsConnected();
	public native int			getBusBuildNumber();
	public native int			getClientBuildNumber();	
    public native boolean		ReadRequest(JniRtdRequest request, int timeoutMs);
    public native void			SendHeartbeat(int hbId);
    public native boolean		PublishInt(int handle, int value);
    public native boolean		PublishLong(int handle, long value);
    public native boolean		PublishDouble(int handle, double value);
    public native boolean		PublishShortString(int handle, String value);
    public native boolean		PublishString(int handle, String value);
    public native boolean		PublishBool(int handle, boolean value);
    public native boolean		PublishDate(int handle, DateTime value);
    public native boolean		PublishTime(int handle, DateTime value);
    public native boolean		PublishEmpty(int handle);
    public native boolean		SendStatus(int handle, String status);
    public native boolean		SendError(int handle, String error);
	public static native boolean ParseRTDDateTime(String text, DateTime d);
}
