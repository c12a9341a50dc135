/*
 * Callbacks for status changes, new test results, history data, ID replies and sent or received
 * debug text.
 */
package com.dortano.handler;

public interface BlueToothDelegate {

	public void onDortanoMCStatusChange();

	public void onDortanoMCNewTestRefresh();

	public void onDortanoMCHistoryDatasFeedBack();

	public void onDortanoMCIDFeedBack();
	
	public void onDortanoSendDebugMSg(String msg);

	public void onDortanoReceiveDebugMsg(String msg);

}
