package com.dranenex.rpc.call;

import com.dranenex.json.utils.JsonUtil;
import com.dranenex.myqdp.print.utils.Print;
import com.dranenex.myqdp.server.utils.exception.CustomException;
import com.dranenex.rpc.auth.AuthValidateResult;
import com.dranenex.rpc.call.core.RpcRequest;
import com.dranenex.rpc.call.core.RpcResponse;
import com.dranenex.rpc.cluster.ClusterManager;
import com.dranenex.rpc.cluster.load.type.CalculateNormal;
import com.dranenex.rpc.cluster.util.ClusterMessageType;
import com.dranenex.rpc.core.RPCParam;
import com.dranenex.rpc.core.SystemCodeManager;
import com.dranenex.rpc.limit.GloablLimitCallManager;
import com.dranenex.rpc.monitor.LogManager;
import com.dranenex.rpc.monitor.MonitorManager;
import com.dranenex.rpc.node.Node;
import com.dranenex.rpc.utils.RpcUtils;

import io.netty.channel.ChannelHandlerContext;
import io.netty.channel.SimpleChannelInboundHandler;

import java.lang.reflect.InvocationTargetException;

/**
 * 功能简述：调用服务处理类
 *
 */
public class CallServerHandler extends SimpleChannelInboundHandler<RpcRequest> {
	//每个父线程IDRequestId，请求流水号，父请求ID
	private final static InheritableThreadLocal<String> parentThreadRequestId  = new InheritableThreadLocal<String>();
	//每个线程IDRequestId，请求流水号，父请求ID
	private final static ThreadLocal<String> threadRequestId  = new ThreadLocal<String>();
	//判定是否首次调用，该功能区别于上述IDRequestId，有子父关系的后续请求设为false
	private final static InheritableThreadLocal<Boolean> parentThreadFirstRequest  = new InheritableThreadLocal<Boolean>();
	
	/**
	 * The Netty I/O thread only hands the request to CallServerImpl's executor, so a slow service
	 * method does not hold up reading other messages.
	 */
	@Override
	protected void channelRead0(ChannelHandlerContext ctx, final RpcRequest rpcRequest)
	{	
		// 添加到异步执行线程中，无需在本守护线程中进行业务逻辑处理
		CallServerImpl.submit(new Runnable() {
			public void run()
			{
				String clusterAddr = Node.getAddress();
				Print.info("【调用】接收到来自"+rpcRequest.getClientAddr()+"的调用消息,服务名："+rpcRequest.getServiceName()+" 方法名："+rpcRequest.getMethodName());
				
				long start = System.currentTimeMillis();
				String requestId = rpcRequest.getRequestId();
				// 权限检查
				Boolean[] gateOper = new Boolean[]{false, false};
				
				AuthValidateResult avr = null;
				try 
				{
					avr = CallManager.validateAuth(rpcRequest.getActivateId(), 
							rpcRequest.getServiceName(), 
							rpcRequest.getMethodName(), 
							rpcRequest.getTableServiceCode());
					// gateOper is filled by validate and must reach validateEnd unchanged on every
					// exit, including failed validation where avr may still be null.
					GloablLimitCallManager.validate(avr, gateOper);
				} catch (CustomException e) 
				{
					// A failed validation is always answered, even for requests that asked for no
					// result. Monitoring and the thread request id are skipped.
					RpcResponse rpcResponse = new RpcResponse(requestId, e.getKey(), e.getMessage(), System.currentTimeMillis() - start);
					
					GloablLimitCallManager.validateEnd(avr, false, gateOper);
					Print.error("【调用】服务器端返回【验证失败】");
					ctx.writeAndFlush(rpcResponse);
					return;
				}
				
				// 设置调用监控的，方法／表调用，开始调用
				recordMonitorStart(rpcRequest, start);
				
				boolean exception = false;
				
				// 设置线程请求ID
				setThreadRequestId(requestId);
				
				// No result is expected: nothing is written back, even when the call throws.
				if(!rpcRequest.isServerSendResult()){
					try {
						// 无需等待返回结果，进行反射调用
						reflect(rpcRequest);
					} catch (CustomException e) {
						exception = true;
						e.printStackTrace();
					}finally{
						// 清除线程请求ID
						removeThreadRequestId();
						
						// The request id is cleared in finally because executor threads are
						// reused. Otherwise the next task on this thread would still see this id.
						long total = System.currentTimeMillis() - start;
						// 设置调用监控的，结束调用
						recordMonitorEnd(rpcRequest, total, exception, false);
						GloablLimitCallManager.validateEnd(avr, !exception, gateOper);
					}
					return;
				}else{
					Object result = null;
					RpcResponse rpcResponse = null;
					try {
						// 需要等待返回结果，进行反射调用
						result = reflect(rpcRequest);
						// 是否需要把返回结果转位json字符串，主要是针对http形式访问时
						if(rpcRequest.isResultJson()){
							result = JsonUtil.objecte2JsonString(result);
						}
						
						// 生成返回结果
						rpcResponse = new RpcResponse(requestId, result, System.currentTimeMillis()-start);
					} catch (Throwable e1) {
						e1.printStackTrace();
						LogManager.callLog(rpcRequest, clusterAddr, e1.getMessage());
						exception = true;
						if(e1 instanceof CustomException)
						{
							CustomException customException = (CustomException)e1;
							
							System.err.println("CustomException=> "+customException.getKey()+" | "+customException.getMessage());
							rpcResponse = new RpcResponse(requestId, customException.getKey(), customException.getMessage(), System.currentTimeMillis()-start);
						}else
						{
							if(e1 instanceof InvocationTargetException)
							{
								// InvocationTargetException is unwrapped so the reply carries the
								// message of the service method's own exception.
								if(e1.getCause() != null)
									e1 = e1.getCause();
								rpcResponse = new RpcResponse(requestId, SystemCodeManager.CailSHandleError.getKey(), e1.getMessage(), System.currentTimeMillis()-start);
								
							}else{
								System.err.println("Throwable=> "+e1.getMessage()+" | "+e1.getLocalizedMessage());
								rpcResponse = new RpcResponse(requestId, SystemCodeManager.CailSHandleError.getKey(), e1.getMessage(), System.currentTimeMillis()-start);
							}
						}
						
					}finally
					{
						long total = System.currentTimeMillis()-start;
						// A reply that took longer than the request timeout is not sent.
						// Monitoring still records it with timeOut true.
						boolean timeOut = total  > rpcRequest.getTimeOut();
						
						if(!timeOut)
						{
							Print.info("【调用】服务端返回结果>"+clusterAddr);
							ctx.writeAndFlush(rpcResponse);
							
						}else
						{
							Print.error("【调用】服务端处理超时>"+clusterAddr);
						}
						
						// 清除线程请求ID
						removeThreadRequestId();
						// 设置调用监控的，结束调用
						recordMonitorEnd(rpcRequest, total, exception, timeOut);
						GloablLimitCallManager.validateEnd(avr, !exception, gateOper);
					}
				}
			}
			
		});
		
	}
	
	/**
	 * 功能简述：反射调用
	 * @param rpcRequest 请求消息
	 * @return Object类型
	 * @throws CustomException 自定义异常
	 */
	private static Object reflect(RpcRequest rpcRequest) throws CustomException{
		return RPCParam.rpcCall.execute(rpcRequest);
	}
	
	/**
	 * 调用开始监控
	 * 
	 * @param rpcRequest
	 * @param start
	 */
	public static void recordMonitorStart(RpcRequest rpcRequest, long start)
	{
		// 是否开始监控
		if(!RPCParam.isMonistorStart())
			return;
		// 无服务端，不执行统计
		if(RPCParam.isClientMode())
			return;
		
		MonitorManager.setMonitorNodeCallBefore();
		// A null table service code means a method call, so method statistics are updated instead
		// of table ones.
		if(rpcRequest.getTableServiceCode() == null)
			MonitorManager.setMoitorMethodCallBefore(rpcRequest.getServiceName(), rpcRequest.getMethodName());
		else
			MonitorManager.setMonitorTableCallBefore(rpcRequest.getServiceName(), rpcRequest.getMethodName(), rpcRequest.getTableServiceCode());
		
		// 距上次通知超过6秒，等待请求数超过阈值且处于高负载时，通知集群更新负载情况
		long elapsed = start - CallManager.getSynLoadTime();
		// Example: last notice at 10,000 ms and start at 16,500 gives elapsed 6,500, which passes.
		// synLoadTime is set before the thread starts, so later requests within 6 s skip the
		// notice.
		if(MonitorManager.getCailWaitCount() > RPCParam.getCailWaitSynLoad() && elapsed > 6000 && CalculateNormal.isHighLoad(Node.getServerInfo())){
			CallManager.setSynLoadTime(start);
			
			// Runs on a separate thread so the request is not held up by the cluster update.
			new Thread(new Runnable() {
				public void run() {
					Node.getServerInfo().updateRunInfo();
					
					ClusterManager.updateCluster(ClusterMessageType.SERVER_UPDATE);
				}
			}).start();
			
			Print.info("【调用】 通知负载信息");
		}
	}
	
	/**
	 * 调用结束监控
	 * 
	 * @param rpcRequest
	 * @param total
	 * @param exception
	 */
	public static void recordMonitorEnd(RpcRequest rpcRequest, long total, boolean exception, boolean timeOut)
	{
		// 是否开始监控
		if(!RPCParam.isMonistorStart())
			return;
		
		// 无服务端，不执行统计
		if(RPCParam.isClientMode())
			return;
		
		MonitorManager.setMonitorNodeCallAfter(total, exception, timeOut);
		if(rpcRequest.getTableServiceCode() == null)
			MonitorManager.setMonitorMethodCallAfter(rpcRequest.getServiceName(), rpcRequest.getMethodName(), total, exception, timeOut);
		else
		{
			System.err.println("设置表调用更新==>"+rpcRequest.getTableServiceCode());
			MonitorManager.setMonitorTableCallAfter(rpcRequest.getServiceName(), rpcRequest.getMethodName(), rpcRequest.getTableServiceCode(), total, exception, timeOut);
		}
	}

	/**
	 * Both branches close the channel; a remote shutdown is just not logged.
	 */
	public void exceptionCaught(ChannelHandlerContext ctx, Throwable cause)
	{
		if(RpcUtils.isRmtShutDownException(cause))
		{
			ctx.close();
		}else
		{
			Print.error("【调用】节点接收消息出现异常，异常原因:"+cause.getMessage());
			ctx.close();
		}
	}
	
	/**
	 * 功能概要：获取线程的请求ID
	 * @return String类型值
	 */
	public static String getThreadRequestId()
	{
		return threadRequestId.get();
	}
	
	/**
	 *  功能概要：获取父线程的请求ID
	 * @return String类型值
	 */
	public static String getParentThreadRequestId()
	{
		return parentThreadRequestId.get();
	}
	
	/**
	 * 功能概要：设置本线程和子线程的请求ID
	 * @param requestId 方法请求id号
	 */
	public static void setThreadRequestId(String requestId)
	{
		// parentThreadRequestId is inheritable, so threads started during the call copy the id.
		// threadRequestId stays with this thread only.
		parentThreadRequestId.set(requestId);
		// 设置当前线程号
		threadRequestId.set(requestId);
	}
	
	/**
	 * 功能概要：清除线程的请求ID
	 */
	public static void removeThreadRequestId()
	{
		// Clears both values for this thread. Copies already inherited by child threads are not
		// affected.
		parentThreadRequestId.remove();
		// 移除当前线程号 
		threadRequestId.remove();
	}
	
	/**
	 * 功能简述：判定是否首次调用
	 * @return Boolean类型值
	 */
	public static Boolean getThreadFirstRequest() {
		return parentThreadFirstRequest.get();
	}
	
	/**
	 * 功能简述：设置首次调用标识
	 * @param firstRequest 首次调用标识
	 */
	public static void setThreadFirstRequest(boolean firstRequest) {
		// Inherited by threads started afterwards, and not cleared by removeThreadRequestId.
		parentThreadFirstRequest.set(firstRequest);
	}
}
