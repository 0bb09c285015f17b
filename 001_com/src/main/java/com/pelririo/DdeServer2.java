/*
 * Runs a DDE server whose native work goes through Coroutine calls, and turns incoming callbacks
 * into listener events. A caller sets one or more service names and exactly one connection
 * listener and one transaction listener, then calls start, which refuses to run if any of the
 * three is missing. The executeOn methods each wrap their arguments in an event, pass it to the
 * matching listener and return any data the listener set. Supported service/topic pairs are kept
 * as strings and, on a wildcard connect, turned into a zero-terminated table of string handles.
 * That table is rebuilt only after the topics change and is freed on stop, and main runs the
 * server together with a DdeClient as a demo.
 */
package com.pelririo;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.util.TooManyListenersException;

public class DdeServer2 extends DdeServer {
	/**
	 * Shared by all instances; start passes it to the native side as 1 or 0, and
	 * OutputDebugString(String) does nothing while it is false.
	 */
	static boolean debugoutput = false;

	protected String[] service=null;

	private DdeServerConnectionEventListener connectionListener2=null;

	private DdeServerTransactionEventListener transactionListener2=null;
    private String[][] supportedTopics=null;
    /**
     * Table of 4-byte string handles built by createSupportedTopicsBytes; null whenever no table
     * is held.
     */
    byte[] supportedTopicsHSZ=null;
    private int codePage2 = 1004;
    ExternalObject supportedTopicsPtr=null;
    /**
     * Starts true so the first wildcard connect builds the table; setSupportedTopics sets it again
     * and a completed build clears it.
     */
    boolean topicsChanged = true;
    /**
     * Replaced in start by the value requestAsInteger returns.
     */
    private int cursorId = 32512;

    /**
     * Frees each 4-byte handle in the table and drops the array; for a 28-byte table the loop
     * reads seven DWORDs at offsets 0, 4, ... 24.
     */
    void freeSupportedTopicsBytes() {
        if(supportedTopicsHSZ==null) return;
        supportedTopicsPtr = null;
        int iid = getInstanceId();
        // With no instance id, the handles are left alone and the array is kept.
        if(iid==0) return;
    	int count = supportedTopicsHSZ.length/4;
        for(int i=0;i<count;i++){
        	freeStringHandle(Coroutine.getDWORDAtOffset(supportedTopicsHSZ,i*4));
        }
        supportedTopicsHSZ=null;   	
    }

    private int createStringHandle2(String r) {
    	return DdeUtil.createStringHandle(getInstanceId(),r, codePage2);
    }

    private int createDataHandle2(byte r[],int offset,int len) {
        return DdeUtil.createDataHandle(getInstanceId(),r,offset,len);
    }

	/**
	 * A zero id makes both table helpers return before touching any handles.
	 */
	public int getInstanceId(){
		return Coroutine.getiid();
	}


	/**
	 * Null and empty input both clear the topics and mark them changed, so the next wildcard
	 * connect builds no table.
	 */
	public void setSupportedTopics(String[][] topics)throws DdeException {
		if (topics==null){
			this.topicsChanged = true;
			this.supportedTopics = null;
			return;
		}
		if (topics.length==0){
			this.topicsChanged = true;
			this.supportedTopics = null;
			return;
		}
		// every entry must be a {service, topic} pair
		boolean b = true;
        for (int i = 0,j=topics.length; i<j; i++) {
            String[] item = topics[i];
            if (item==null||item.length!=2){b=false;break;}
        }
		// A bad row such as {"c"} in {{"a","b"},{"c"}} throws here and leaves the previous topics
		// and flag untouched.
		if(!b){
			throw new DdeException(decryptString(""));
		}
		this.supportedTopics = topics;
		this.topicsChanged = true;
	}

	public String[][] getSupportedTopics(){
		return this.supportedTopics;
	}

	public static void setDebugOutput(boolean out) {
		debugoutput = out;
	}

	/**
	 * Appends a newline and sends the text through a Coroutine call that takes a Unicode string
	 * argument.
	 */
	public static void OutputDebugString(String r){
		if (!debugoutput) return;
		Coroutine q=new Coroutine(decryptString(""),decryptString(""));
		q.addArgUnicodeString(r+"\n");
		q.invoke();
	}

	/**
	 * The stack trace is always rendered into memory; whether it is written out is left to the
	 * String overload and its debug flag.
	 */
	public static void OutputDebugString(Throwable r){
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		r.printStackTrace(new PrintStream(out));
		OutputDebugString(out.toString());
	}

	/**
	 * Wraps a single name in a one-element array, so start sees the same shape as with the array
	 * setter.
	 */
	public void setService(String name) {
		service = new String[1];
		service[0] = name;
	}

	public void setService(String[] service) {
		this.service = service;
	}

    
	public String[] getService(){
		return this.service;
	}
	
	public DdeServer2(){
		codePage2=1004;
		service=null;
		new Coroutine().VFV(decryptString(""));
	}
	
	/**
	 * Only one listener is held; a second add throws until the first is removed.
	 */
	public void addDdeServerConnectionEventListener(DdeServerConnectionEventListener l) throws TooManyListenersException {
		if(connectionListener2==null)connectionListener2=l; else throw new TooManyListenersException();
	}

	/**
	 * Clears the slot only when given the same instance that was added; any other argument is
	 * ignored.
	 */
	public void removeDdeServerConnectionEventListener(DdeServerConnectionEventListener l) {
		if (connectionListener2==l) connectionListener2=null;
	}

	public void addDdeServerTransactionEventListener(DdeServerTransactionEventListener l) throws TooManyListenersException {
		if (transactionListener2==null)transactionListener2=l; else throw new TooManyListenersException();
	}

	public void removeDdeServerTransactionEventListener(DdeServerTransactionEventListener l) {
		if (transactionListener2==l)transactionListener2=null;
	}

	public DdeServerConnectionEventListener getConnectionListener() {
		return connectionListener2;
	}

	public DdeServerTransactionEventListener getTransactionListener() {
		return transactionListener2;
	}

    /**
     * Checks the service names and both listeners in that order and throws on the first one
     * missing, before any native call is made.
     */
    public void start() throws DdeException{
	    if(service==null)throw new DdeException(decryptString(""));	
	    if(connectionListener2==null)throw new DdeException(decryptString(""));	
	    if(transactionListener2==null)throw new DdeException(decryptString(""));
	    cursorId = requestAsInteger(decryptString(""));
        // Passes the server, its service names, the cursor id, the debug flag as 1 or 0 and the
        // DdeUtil class to the native start; any nonzero result is thrown with the code in the
        // message.
        int hr = Coroutine.sddthr(this,this.service,cursorId,debugoutput?1:0,DdeUtil.class);
        if (hr != 0) throw new DdeException(decryptString("")+hr+decryptString(""));
    }

	/**
	 * Like every executeOn method, a listener failure is written to debug output and then
	 * rethrown, so the caller still sees it.
	 */
	public void executeOnRegister(String service, String topic , int instanceId) throws Throwable{
		try{
	    	DdeServerConnectionEvent e=new DdeServerConnectionEvent(this,service,topic,instanceId);
	    	getConnectionListener().onRegister(e);
		}catch(Throwable t){OutputDebugString(t);throw t;}
    }

	public void executeOnConnect(String service, String topic , int instanceId) throws Throwable{
		try{
	    	DdeServerConnectionEvent e=new DdeServerConnectionEvent(this,service,topic,instanceId);
	        getConnectionListener().onConnect(e);
		}catch(Throwable t){OutputDebugString(t);throw t;}
    }

	/**
	 * Reports the wildcard connect to onConnect, which may call setSupportedTopics, and only then
	 * builds the handle table so new topics are included. It returns 0 when there is no table,
	 * otherwise a data handle made over it.
	 */
	public int executeOnWildConnect(String service, String topic , int instanceId) throws Throwable{
		try{
	    	DdeServerConnectionEvent e=new DdeServerConnectionEvent(this,service,topic,instanceId);
	        getConnectionListener().onConnect(e);
			createSupportedTopicsBytes();
	        if(supportedTopicsHSZ==null) return 0; else return createDataHandle2(supportedTopicsHSZ,0,1);
		}catch(Throwable t){OutputDebugString(t);throw t;}
    }

	public void executeOnConnectConfirm(String service, String topic , int instanceId) throws Throwable{
		try{
	    	DdeServerConnectionEvent e=new DdeServerConnectionEvent(this,service,topic,instanceId);
	        getConnectionListener().onConnectConfirm(e);
		}catch(Throwable t){OutputDebugString(t);throw t;}
    }

	public void executeOnDisconnect(String service, String topic , int instanceId) throws Throwable{
		try{
	    	DdeServerConnectionEvent e=new DdeServerConnectionEvent(this,service,topic,instanceId);
	        getConnectionListener().onDisconnect(e);
		}catch(Throwable t){OutputDebugString(t);throw t;}
    }

    public void executeOnAdvStart(String topic, String item ,int instanceId, int format) throws Throwable{
		try{
	    	DdeServerTransactionEvent e=new DdeServerTransactionEvent(this,topic,item,instanceId,null,format);
	    	getTransactionListener().onAdvStart(e);    
	    }catch(Throwable t){OutputDebugString(t);throw t;}
	}
	
    public void executeOnAdvStop(String topic, String item ,int instanceId, int format) throws Throwable{
		try{
	    	DdeServerTransactionEvent e=new DdeServerTransactionEvent(this,topic,item,instanceId,null,format);
	    	getTransactionListener().onAdvStop(e);    
		}catch(Throwable t){OutputDebugString(t);throw t;}
	}
	
    /**
     * Returns whatever data the listener stored on the event through setRequestedData.
     */
    public byte[] executeOnRequest(String topic, String item ,int instanceId, int format) throws Throwable{
		try{
	    	DdeServerTransactionEvent e=new DdeServerTransactionEvent(this,topic,item,instanceId,null,format);
	       	getTransactionListener().onRequest(e);
	        return e.getRequestedData();
	    }catch(Throwable t){OutputDebugString(t);throw t;}
	}    

    public byte[] executeOnAdvReq(String topic, String item, int instanceId, int format) throws Throwable{
		try{
	    	DdeServerTransactionEvent e=new DdeServerTransactionEvent(this,topic,item,instanceId,null,format);
	       	getTransactionListener().onAdvReq(e);
	        return e.getRequestedData();
		 }catch(Throwable t){OutputDebugString(t);throw t;}
	}    
	
    /**
     * The poked bytes travel in the event's data slot, where the listener reads them back with
     * getRequestedData.
     */
    public void executeOnPoke(String topic, String item, int instanceId , int format, byte[] data) throws Throwable{
		try{
	    	DdeServerTransactionEvent e=new DdeServerTransactionEvent(this,topic,item,instanceId,data,format);
	    	getTransactionListener().onPoke(e);
		}catch(Throwable t){OutputDebugString(t);throw t;} 
	}    
    
    public void executeOnCommand(String topic, String cmd, int instanceId , int format, String data) throws Throwable{
		try{
	    	// The command string is turned into bytes with the platform default charset; a null
	    	// string throws here and is logged and rethrown like a listener failure.
	    	DdeServerTransactionEvent e=new DdeServerTransactionEvent(this,topic,cmd,instanceId,data.getBytes(),format);
	    	getTransactionListener().onExecute(e);
	    }catch(Throwable t){OutputDebugString(t);throw t;}
	}    

	/**
	 * The topic handles are freed whether or not the native stop succeeded; only after that is a
	 * nonzero result thrown.
	 */
	public void stop(int timeout) {
        int hr = Coroutine.pddthr(this,timeout);
		freeSupportedTopicsBytes();
        if (hr != 0) 
        	throw new RuntimeException(decryptString("")+hr+decryptString(""));
	}
	    
	/**
	 * Uses a fixed timeout of 100000.
	 */
	public void stop() {
		stop(100000);
	}

	public void postAdvise(String topic, String item) {
        // A result of 0 returns, -1 throws its own message, and any other code is thrown with the
        // code in the text.
        int oddthr = Coroutine.oddthr(this,topic, item);
        if(oddthr==0)return;
        else if(oddthr==-1)throw new RuntimeException(decryptString("")); 
        else throw new RuntimeException(decryptString("")+oddthr+decryptString("")); 
	}

	/**
	 * Falls back to 32767 when the Coroutine call returns nonzero instead of 0.
	 */
	private static int requestAsInteger(String string) {
	    Coroutine q=new Coroutine(decryptString(""),decryptString(""));
	    q.addArg(string);
	    return (0==q.invoke())?q.answerAsInteger():32767;
	}

	/**
	 * Does nothing unless the topics changed. A zero instance id or null topics returns after
	 * freeing, with the flag still set, so the next wildcard connect tries again.
	 */
	void createSupportedTopicsBytes(){
		if(!this.topicsChanged) return;
		freeSupportedTopicsBytes();
		int iid = getInstanceId();
		if(iid==0) return;
		if(this.supportedTopics==null) return;
		// pairs of string handles followed by a terminating zero DWORD
		supportedTopicsHSZ=new byte[this.supportedTopics.length*2*4+4]; 
		// For three pairs the array is 3*2*4+4 = 28 bytes: six handles at offsets 0 to 20 and the
		// zero at 24.
		int k=0;
		for(int i=0,j=this.supportedTopics.length;i<j;i++){
			String[] item = this.supportedTopics[i];
			// Each pair is stored in order, first entry then second, as two consecutive handles.
			Coroutine.setDWORDAtOffset(this.supportedTopicsHSZ, createStringHandle2(item[0]), k);
			k+=4;
			Coroutine.setDWORDAtOffset(this.supportedTopicsHSZ, createStringHandle2(item[1]), k);
			k+=4;
		}
		Coroutine.setDWORDAtOffset(this.supportedTopicsHSZ, 0, k);
		this.topicsChanged = false;
    }

	
    /**
     * Demo that serves two service names, connects a client to itself, pokes 200 items, waits for
     * 200 advise starts and then posts advises in a loop.
     */
    static public void main(String args[]) {
        DdeServer2 server = new DdeServer2();
        final byte[] monitor=new byte[1];
        try{
            server.setService(new String[]{decryptString(""), decryptString("")});
            server.addDdeServerConnectionEventListener(new DdeServerConnectionEventAdaptor() {
                public void onRegister(DdeServerConnectionEvent ce){
                    System.out.println(unscramble("")+ce.getService());
                }
        
                public void onUnregister(DdeServerConnectionEvent ce){
                    System.out.println(unscramble("")+ce.getService());
                }
        
                public void onConnect(DdeServerConnectionEvent e)throws DdeServerConnectionRejectedException {
                    System.out.println(unscramble("")+e.getService()+" "+e.getTopic());
                    try{
                        // A connect that names both service and topic is accepted as is; otherwise
                        // the topic list is set so the wildcard reply can list it.
                        if (e.getService()!=null&&e.getTopic()!=null) return;
                        ((DdeServer2)e.getSource()).setSupportedTopics(
                        	new String[][]{
                        		{unscramble(""),unscramble("")}, 
                            	{unscramble(""), unscramble("")}, 
                            	{unscramble(""),unscramble("")}, 
                            	{unscramble(""),unscramble("")}, 
                            });
                    }catch (Throwable t) {t.printStackTrace();throw new DdeServerConnectionRejectedException();}
                }

                public void onConnectConfirm(DdeServerConnectionEvent e) {
                    System.out.println(unscramble("")+e.getService()+" "+e.getTopic());
                }

                public void onDisconnect(DdeServerConnectionEvent e) {
                    System.out.println(unscramble("")+e.getService());
                }

                // Both branches apply the same XOR with a key chosen by position modulo five;
                // strings of length 0 or 1 go through the inner loop and then break out.
                private static String unscramble(String s) {
                    char[] charArray = s.toCharArray();
                    int length = charArray.length;
                    boolean b = false;
            		if (length<=1) b=true;
            		for(int i=0;b||(i<length);i++){
            			if (b){
     	                   	for(int j=0;j<length;j++)
     	                   		charArray[j]^=(j%5==0)?30:((j%5==1)?111:((j%5==2)?73:((j%5==3)?14:103)));
     	                   	break;
						}
                        charArray[i]^=(i%5==0)?30:((i%5==1)?111:((i%5==2)?73:((i%5==3)?14:103))); 
        			}
                    return new String(charArray);
                }
            });
        server.addDdeServerTransactionEventListener( new DdeServerTransactionEventAdaptor() {
            int count = 0;
            {
            	// Binds the final lock to main's monitor, so the notify below wakes main's wait.
            	this.lock=monitor;
            }
            private final byte[] lock;

            public void onAdvStart(DdeServerTransactionEvent e) throws DdeServerTransactionRejectedException{
                // Only clipboard format 1 is accepted; any other format rejects the advise.
                if (e.getFormat() != 1) {
                   throw new DdeServerTransactionRejectedException();
                }
                count++;	        
                System.out.println(unscramble("")+e.getTopic()+unscramble("")+e.getItem()+unscramble("")+Integer.toString(e.getFormat(),16)+unscramble("")+count);
                // The 200th accepted advise start matches the 10 by 20 items the loop below
                // advises on, and releases main.
                if (count==200)
                	synchronized (this.lock) {
                    	lock.notify();
					}
            }

            public void onAdvStop(DdeServerTransactionEvent e) throws DdeServerTransactionRejectedException{
                System.out.println(unscramble("")+e.getTopic()+unscramble("")+e.getItem());
            }

            public void onAdvReq(DdeServerTransactionEvent e) throws DdeServerTransactionRejectedException{
                if (e.getFormat() == 1) {
                    // Each advise request returns the next counter value as decimal text, so
                    // successive replies read 0, 1, 2 and so on.
                    e.setRequestedData((new String(""+gint++)).getBytes());
                } else {
                   throw new DdeServerTransactionRejectedException();
                }
            }
            int gint = 0;

            public void onRequest(DdeServerTransactionEvent e) throws DdeServerTransactionRejectedException{
                if (e.getFormat() == 1) {
                    e.setRequestedData((new String("")).getBytes());
                } else {
                  throw new DdeServerTransactionRejectedException();
                }
            }

            public void onPoke(DdeServerTransactionEvent e) throws DdeServerTransactionRejectedException{
                byte[] b = e.getRequestedData();
                if (b != null)
                	System.out.println(unscramble("")+(new String(b))+"");
            }

            public void onExecute(DdeServerTransactionEvent e) throws DdeServerTransactionRejectedException{
                byte[] b = e.getRequestedData();
                if (b != null)
                    System.out.println(unscramble("")+ (new String(b))+"");
                }

                // Same positional XOR scheme as the connection listener's helper, with a different
                // set of five key values.
                private static String unscramble(String s) {
                    char[] charArray = s.toCharArray();
                    int length = charArray.length;
                    boolean b = false;
            		if (length<=1) b=true;
            		for(int i=0;b||(i<length);i++){
            			if (b){
     	                   	for(int j=0;j<length;j++)
     	                   		charArray[j]^= (j%5==0)?68:((j%5==1)?117:((j%5==2)?44:((j%5==3)?55:108)));
     	                   	break;
						}
                        charArray[i]^=(i%5==0)?68:((i%5==1)?117:((i%5==2)?44:((i%5==3)?55:108))); 
        			}
                    return new String(charArray);
                }
            });
            // Must come after both listeners are added, or start throws.
            server.start();
            {
        		int sleepMin = 150;
            	{	
            		try {
            			DdeClient client = new DdeClient();
		                client.connect(decryptString(""), decryptString(""));
		                client.execute(decryptString(""), 5000);
		                byte[] request = client.request(decryptString(""), 1, 5000);
		                String stx = new String(request);
		                // The reply is cut at the first '!' only when the mark is past position 0,
		                // and the rest becomes the topic for the second connection.
		                int spos = stx.indexOf('!');
		                if (spos > 0)
		                {
		                    stx = stx.substring(0, spos);
		                }
		                
		                client.disconnect();
		                client = new DdeClient();
		                client.connect(decryptString(""),stx);
            			
                		for (int i = 1; i <= 10; i++) {
                    		for (int j = 1; j <= 20; j++) {
                        		// Item names join i and j as text, for example i=3, j=12 gives
                        		// "312".
                        		client.poke(""+i+""+j, (new String(decryptString("") + i+""+ j)).getBytes(), 1, 5000);
                    		}
                		}                		

		                client.disconnect();
		            } catch(Throwable t) { t.printStackTrace();}
            	}
                // Blocks until the transaction listener has counted 200 advise starts.
                synchronized (monitor) {
                    monitor.wait();
				}
                Thread.sleep(1000);
                System.out.println(decryptString(""));
	    		int sn=1;
	    		int n=0;
	    		while(sn!=0){
		    		for(int i=1;i<=10;i++){
		    	    	for(int j1=1;j1<=20;j1++){
			    	    	try {
				    	    	// Advises the same 200 item names the client poked; any failure
				    	    	// prints the trace, stops the server and exits the process.
				    	    	server.postAdvise(decryptString("") ,""+ i + ""+ j1);
		    	    			n++;
		    	    			// Prints progress every 1000 posts and requests a garbage
		    	    			// collection every 100000.
		    	    			if (n%1000==0)System.out.println(decryptString("") + n);
		    	    			if (n%100000==0)System.gc();
					    	} catch (Throwable t) {
					    		t.printStackTrace();
					    		server.stop();
					    		java.lang.System.exit(0);
					    	}
		    	    	}
	    			}
	    	    	Thread.sleep(sleepMin);
	    		}
	    		Thread.sleep(30000); //чуть-чуть подождем и закрываемся
	    		server.stop();
            }
        } catch (Throwable t) {t.printStackTrace();}
    }
	
    /**
     * XORs each character with one of five values chosen by its position modulo five; the output
     * has the same length as the input.
     */
    private static String decryptString(String s) {
        char[] charArray = s.toCharArray();
        int length = charArray.length;
        for (int i = 0; i < length; i++) {
        charArray[i]^=(i%5==0)?17:((i%5==1)?86:((i%5==2)?81:((i%5==3)?72:39))); 
        }
        return new String(charArray);
    }

	
}
