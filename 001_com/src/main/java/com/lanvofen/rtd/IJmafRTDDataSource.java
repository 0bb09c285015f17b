package com.lanvofen.rtd;

import com.lanvofen.util.Disposable;

/**
 * JavaRTDServer forwards client subscribe, refresh and unsubscribe requests to this data source.
 */
public interface IJmafRTDDataSource extends Disposable {

	/**
	 * Subscribes to data source and passes handle to JniRtdServer client.
	 */
	public boolean subscribe(String subscribeString, int handle, JavaRTDServer rtdServer);
	
	public boolean refresh(int[] handles);
	
	public boolean unsubscribe(int handle);
	
	public void unsubscribeAll();
	
}
