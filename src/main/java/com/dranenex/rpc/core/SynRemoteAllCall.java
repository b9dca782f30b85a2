/*
 * Runs an operation on this node and pushes the same call to other cluster nodes, with subclasses
 * overriding the firstExecute, localexecute and localexecuteVoid hooks to supply the local work.
 * execute picks the targets from sendType and hands asynchronous sends to a shared thread pool;
 * failed sends go on a static resend queue that a scheduled task drains. All instances share the
 * pool, the queue and the scheduler. The scheduler starts when the class is loaded and needs
 * RPCParam's clusterUpdateTime to be positive by then, because scheduleAtFixedRate rejects a zero
 * period.
 */
package com.dranenex.rpc.core;

import com.dranenex.myqdp.print.utils.Print;
import com.dranenex.myqdp.server.utils.StringUtils;
import com.dranenex.myqdp.server.utils.exception.CustomException;
import com.dranenex.rpc.call.CallManager;
import com.dranenex.rpc.call.client.CallProxy;
import com.dranenex.rpc.call.client.Request;
import com.dranenex.rpc.call.client.Response;
import com.dranenex.rpc.cluster.ClusterManager;
import com.dranenex.rpc.node.ClientInfo;
import com.dranenex.rpc.node.NodeInfo;
import com.dranenex.rpc.node.ServerInfo;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.Executors;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

/*
 * 同步通知所有节点进行操作
 */
public class SynRemoteAllCall {
	
	/**
	 * At most 15 send threads and 500 waiting tasks; beyond that execute throws
	 * RejectedExecutionException.
	 */
	private static ThreadPoolExecutor threadPoolExecutor = new ThreadPoolExecutor(10, 15, 600, TimeUnit.SECONDS, new ArrayBlockingQueue<Runnable>(500));
	
	/**
	 * Failed requests waiting for a retry; filled by execute and SendRunable, drained by the
	 * scheduled task.
	 */
	private static ConcurrentLinkedQueue<RERequest> reRequestQueue = new ConcurrentLinkedQueue<>();
	
	/**
	 * Passed as the timeout of every outgoing Request.
	 */
	private static int timeOut = 10*1000;
	
	static{
		ScheduledExecutorService service = Executors.newScheduledThreadPool(2);
		service.scheduleAtFixedRate(new Runnable() {
			@Override
			public void run() {
				try{
					List<RERequest> list = new ArrayList<>();
					// Empties the queue and resubmits each request whose last failure is more than
					// 30 seconds old. The rest go back on the queue, including those the full pool
					// rejected, so they wait for a later run.
					while(!reRequestQueue.isEmpty()){
						RERequest request = reRequestQueue.poll();
						long time = System.currentTimeMillis()-request.getReSendTime();
						if(time>30*1000){
							try{
								reSendRequest(request);
							}catch(RejectedExecutionException e){
								// 线程池已满，留待下次重发
								list.add(request);
							}
						}else{
							list.add(request);
						}
					}
					reRequestQueue.addAll(list);
				}catch(Exception e){
					e.printStackTrace();
				}
			}
		}, 1, RPCParam.getClusterUpdateTime(), TimeUnit.SECONDS);
	}
	
	/**
	 * Return false to keep the call local, which makes execute skip all remote sends; it is
	 * consulted only when sendType is 0.
	 */
	protected boolean firstExecute(int sendType,final String activateKey,final String serviceName,final String methodName,final Object... params) throws CustomException{
		return true;
	}
	
	protected Object localexecute(int sendType,String activateKey,String serviceName,String methodName,Object... params) throws CustomException{
		return null;
	}
	
	protected void localexecuteVoid(int sendType,String activateKey,String serviceName,String methodName,Object... params) throws CustomException{
	}
	
	/**
	 * 远程通知各个节点 1：单点 0：集群 2:客户端
	 * @param activateKey
	 * @param serviceName
	 * @param methodName
	 * @param params
	 */
	public Object execute(int sendType,String address,final String activateKey,final String serviceName,final String methodName,final Object... params) throws CustomException{
		boolean sendRemoteSync = true;
		// Forwarded calls (sendType 1 or 2) need the origin address; without one nothing runs, not
		// even the local hooks.
		if(sendType != 0 && StringUtils.isNull(address)){
			return null;
		}
		// Only the originating call checks authorisation, and it puts its own cluster address in
		// place of address so receivers know where the call came from.
		if(sendType == 0){
			CallManager.validateAuth(activateKey, serviceName, methodName, null);
			sendRemoteSync = firstExecute(sendType, activateKey, serviceName, methodName, params);
			address = RPCParam.getClusterAddr();
		}
		// Both local hooks run on every node that gets this far, before any remote send.
		localexecuteVoid(sendType, activateKey, serviceName, methodName, params);
		Object result = localexecute(sendType, activateKey, serviceName, methodName, params);
		if(!sendRemoteSync){
			return result;
		}
		if(sendType ==0){
			// In client mode, server nodes are tried in map order with synchronous calls marked 2
			// until one succeeds, so that server forwards to its clients as in the sendType 2
			// branch. The remaining servers get asynchronous calls marked 1. A failed synchronous
			// attempt is queued for a later retry, and the next server is tried.
			if(RPCParam.isClientMode()){
				Map<String,ServerInfo> serverNodes = ClusterManager.getServerInfos();
				boolean firstSendSucess = false ;
				for(String key:serverNodes.keySet()){
					ServerInfo node = serverNodes.get(key);
					int type =firstSendSucess ?1:2 ;
					Request req = new Request(activateKey, serviceName, methodName, getParams(type, address, activateKey, params));
					req.setTo(node.getHost(), node.getClusterPort(),timeOut);
					req.setFindLocalMethod(false);
					if(firstSendSucess){
						executeSend(node, req);
					}else{
						Response response=CallProxy.call(req);
						if(SystemCodeManager.OperSuccess.equals(response.getStatus())){
							Print.info("【远程通知】 通知成功 ["+req.getRequestInfo()+"]");
							firstSendSucess=true;
						}else{
							// Queued with a count of 1, so if the retry also fails SendRunable
							// raises it to 2 and drops it.
							RERequest rereq = new RERequest(req);
							rereq.setReSendTime(System.currentTimeMillis());
							rereq.addReSendCount();
							reRequestQueue.add(rereq);
							Print.error("【远程通知】 通知失败: "+response.getResult()+" 加入重发队列 ["+req.getRequestInfo()+"]");
						}
					}
				}
			}else{
				// A server node sends to every known server and client with sendType 1, which
				// receivers run locally without forwarding.
				Map<String,ServerInfo> serverNodes = ClusterManager.getServerInfos();
				for(String key : serverNodes.keySet()){
					ServerInfo node  = serverNodes.get(key);
					Request req = new Request(activateKey, serviceName, methodName, getParams(1, address, activateKey, params));
					req.setTo(node.getHost(), node.getClusterPort(),timeOut);
					req.setFindLocalMethod(false);
					executeSend(node, req);
				}
				Map<String,ClientInfo> clientNodes = ClusterManager.getClientInfos();
				for(String key:clientNodes.keySet()){
					ClientInfo node = clientNodes.get(key);
					Request req = new Request(activateKey, serviceName, methodName, getParams(1, address, activateKey, params));
					req.setTo(node.getHost(), node.getClusterPort(),timeOut);
					req.setFindLocalMethod(false);
					executeSend(node, req);
				}
			}
		}else if(sendType==2 && !RPCParam.isClientMode()){
			Map<String,ClientInfo> clientNodes = ClusterManager.getClientInfos();
			for(String key : clientNodes.keySet()){
				ClientInfo node = clientNodes.get(key);
				if(node.getAddress().equals(address)) continue;
				Request req = new Request(activateKey, serviceName, methodName, getParams(1, address, activateKey, params));
				req.setTo(node.getHost(), node.getClusterPort(),timeOut);
				req.setFindLocalMethod(false);
				executeSend(node, req);
			}
		}
		return result;
	}
	
	
	/**
	 * Skips the node when sendBefore returns false; otherwise the send runs on the pool, and a
	 * full pool throws RejectedExecutionException to the caller of execute.
	 */
	private void executeSend(NodeInfo node,Request req){
		if(!sendBefore(node)){
			return;
		}
		threadPoolExecutor.execute(new SendRunable(req));
	}
	/**
	 * 在发送前进行判断，false将终止继续发送
	 * @param Inof
	 * @return
	 */
	public boolean sendBefore(NodeInfo Inof){
		return true;
	}
	
	/**
	 * Sends one request; on a non-success status it stamps the failure time and raises the count,
	 * and only a count below 2 is queued again. A fresh request fails once to count 1 and is
	 * retried; a second failure reaches 2 and is dropped.
	 */
	private static class SendRunable implements Runnable{
		
		private final RERequest request ;
		
		
		public SendRunable(Request request) {
			this.request = new RERequest(request);
		}
		
		public SendRunable(RERequest request) {
			this.request = request;
		}

		@Override
		public void run() {
			try{
				if(request!=null){
 					Response response=CallProxy.call(request.getRequest());
 					String status = (response.getStatus()+"");
 					if(status==null ||!status.contains(SystemCodeManager.OperSuccess)){
 						request.setReSendTime(System.currentTimeMillis());
						request.addReSendCount();
						if(request.getReSendCount()<2){
							reRequestQueue.add(request);
							Print.error("【远程通知】 通知失败 :"+response.getResult()+" 加入重发队列 ["+request.getRequestInfo()+"]");
						}
 					}
				}
			}catch(Throwable throwable){
				throwable.printStackTrace();
			}
			
		}	
	}
	
	private static void reSendRequest(RERequest request){
		threadPoolExecutor.execute(new SendRunable(request));
	}
	
	/**
	 * Prepends sendType, the origin address and activateKey to the caller's parameters, matching
	 * receivers such as ConfigManager.setTime(sendType, address, activateKey, time): params [30]
	 * become [1, address, key, 30]. With no parameters only sendType is sent.
	 */
	private Object[] getParams(int sendType,String address,String activateKey,Object[] params){
		if( params == null || params.length <=0){
			return new Object[]{sendType};
		}else{
			List<Object> paramList = new ArrayList<Object>();
			paramList.add(sendType);
			paramList.add(address);
			paramList.add(activateKey);
			paramList.addAll(Arrays.asList(params));
			return paramList.toArray(new Object[0]);
		}
	}
	
	
}
