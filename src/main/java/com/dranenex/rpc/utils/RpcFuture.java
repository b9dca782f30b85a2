/*
 * One-shot holder for the reply to a request id. A caller blocks in get until setResponse counts
 * down the latch or the timeout in milliseconds passes. It then receives whatever response is set,
 * which is null on timeout.
 */
package com.dranenex.rpc.utils;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

public class RpcFuture<T> {

	private CountDownLatch latch = new CountDownLatch(1);

	private final String requestId;
	
	private T response;
	
	private long timeOut = 10*1000;   //10秒超时时间默认值
	
	public RpcFuture(String requestId) {
		this.requestId = requestId;
	}	
	

	public RpcFuture(String requestId,long timeOut) {
		this.requestId = requestId;
		this.timeOut = timeOut;
	}

	public String getRequestId() {
		return requestId;
	}

	/**
	 * The latch starts at 1, so the first call releases waiters and later calls only replace the
	 * response.
	 */
	public void setResponse(T response) {
		this.response = response;
		latch.countDown();
	}
	
	public T get() {
		try {
			// The await result is ignored, so timeout and success are told apart only by the
			// response value.
			latch.await(timeOut,TimeUnit.MILLISECONDS);
		} catch (InterruptedException e) {
			e.printStackTrace();
			Thread.currentThread().interrupt();
		}
		return response;
	}


	public long getTimeOut() {
		return timeOut;
	}


	public void setTimeOut(long timeOut) {
		this.timeOut = timeOut;
	}
	
	
}
