/*
 * Keeps call statistics for one method of a service under a table service code, as a JPA entity
 * mapped to t_monitor_table. Its constructor reads the process-wide cluster address from RPCParam
 * and uses it to build both the id, through RpcUtils.getTableId, and the serviceId. Counters and
 * time statistics follow the same rules as MonitorMethod: synchronized counter updates, -1 as the
 * unset marker for times, and an average over calls that are not waiting, failed or timed out.
 */
package com.dranenex.rpc.monitor;

import com.dranenex.rpc.core.RPCParam;
import com.dranenex.rpc.utils.RpcUtils;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.Id;
import javax.persistence.Table;

@Entity
@Table(name = "t_monitor_table")
public class MonitorTable
{
	@Id
	private String id;

	@Column(name = "service_id")
	private String serviceId;

	@Column(name = "method_name")
	private String methodName;

	@Column(name = "table_service_code")
	private String tableServiceCode;

	/**
	 * Defaults to 100; in this class it is only read and written through its getter and setter.
	 */
	@Column(name = "min_sync_call_count")
	private int minSyncCallCount = 100;

	@Column(name = "call_max_count")
	private long callMaxCount = -1;

	@Column(name = "call_count")
	private long callCount = 0;

	@Column(name = "call_wait_count")
	private long callWaitCount = 0;

	@Column(name = "call_time_out_count")
	private long callTimeOutCount = 0;

	@Column(name = "call_error_count")
	private long callErrorCount = 0;

	@Column(name = "call_min_time")
	private int callMinTime = -1;

	@Column(name = "call_max_time")
	private int callMaxTime = -1;

	@Column(name = "call_ave_time")
	private int callAveTime = -1;

	@Column(name = "call_first_time")
	private String callFirstTime = "-1";

	@Column(name = "call_last_time")
	private String callLastTime = "-1";

	public MonitorTable()
	{
	}

	/**
	 * serviceName goes only into serviceId, which is the cluster address, a colon and the name.
	 * The id is made from the cluster address, methodName and tableServiceCode alone.
	 */
	public MonitorTable(String serviceName, String methodName, String tableServiceCode)
	{
		setId(RpcUtils.getTableId(RPCParam.getClusterAddr(), methodName, tableServiceCode));
		this.methodName = methodName;
		this.serviceId = RPCParam.getClusterAddr() + ":" + serviceName;
		this.tableServiceCode = tableServiceCode;
	}

	public synchronized void addCallCount()
	{
		this.callCount += 1;
	}

	/**
	 * true adds one waiting call and false removes one; a null Boolean throws NullPointerException
	 * on unboxing.
	 */
	public synchronized void setCallWaitCount(Boolean isAdd)
	{

		if (isAdd)
		{

			this.callWaitCount += 1;
		} else
		{
			this.callWaitCount -= 1;
		}
	}

	public void setCallWaitCount(int count)
	{
		this.callWaitCount = count;
	}

	public synchronized void setCallTimeOutCount()
	{
		this.callTimeOutCount += 1;
	}

	public synchronized void setCallErrorCount()
	{
		this.callErrorCount += 1;
	}

	public void setCallFirstTime(String time)
	{

		if ("-1".equals(this.callFirstTime) || this.callFirstTime == null)
		{
			this.callFirstTime = time;
		}
	}

	public void setCallLastTime(String time)
	{
		this.callLastTime = time;
	}

	/**
	 * The first sample replaces the -1 marker; after that only smaller times are kept.
	 */
	public void setCallMinTime(long time)
	{

		if (this.callMinTime < 0 || this.callMinTime > time)
		{
			this.callMinTime = (int) time;
		}
	}

	public void setCallMaxTime(long time)
	{

		if (this.callMaxTime == -1 || this.callMaxTime < time)
		{
			this.callMaxTime = (int) time;
		}
	}

	/**
	 * Example: callCount 10 with 2 waiting, 1 error and 1 timeout gives a count of 6. An average
	 * of 50 and a new time of 80 then become (50*5+80)/6 = 55 after integer division. With a count
	 * of 1 or less, or no average yet, the time replaces the average.
	 */
	public void setCallAveTime(long time)
	{
		// 按已成功结束的调用次数求平均
		long count = this.callCount - this.callWaitCount - this.callErrorCount - this.callTimeOutCount;
		if (this.callAveTime < 0 || count <= 1)
		{

			this.callAveTime = (int) time;
		} else
		{
			this.callAveTime = (int) ((this.callAveTime * (count - 1) + time) / count);
		}
	}

	public String getId()
	{
		return id;
	}

	public void setId(String id)
	{
		this.id = id;
	}

	public String getServiceId()
	{
		return serviceId;
	}

	public void setServiceId(String serviceId)
	{
		this.serviceId = serviceId;
	}

	public long getCallMaxCount()
	{
		return callMaxCount;
	}

	public long getCallCount()
	{
		return callCount;
	}

	public long getCallWaitCount()
	{
		return callWaitCount;
	}

	public long getCallTimeOutCount()
	{
		return callTimeOutCount;
	}

	public long getCallErrorCount()
	{
		return callErrorCount;
	}

	public int getCallMinTime()
	{
		return callMinTime;
	}

	public int getCallMaxTime()
	{
		return callMaxTime;
	}

	/**
	 * Overwrites the maximum without comparing. An int argument resolves to this overload, while a
	 * long argument goes to the max-tracking setCallMaxTime(long) above.
	 */
	public void setCallMaxTime(int callMaxTime)
	{
		this.callMaxTime = callMaxTime;
	}

	public String getCallFirstTime()
	{
		return callFirstTime;
	}

	public String getCallLastTime()
	{
		return callLastTime;
	}

	public int getCallAveTime()
	{
		return callAveTime;
	}

	public String getMethodName()
	{
		return methodName;
	}

	public void setMethodName(String methodName)
	{
		this.methodName = methodName;
	}

	public String getTableServiceCode()
	{
		return tableServiceCode;
	}

	public void setTableServiceCode(String tableServiceCode)
	{
		this.tableServiceCode = tableServiceCode;
	}

	public int getMinSyncCallCount()
	{
		return minSyncCallCount;
	}

	public void setMinSyncCallCount(int minSyncCallCount)
	{
		this.minSyncCallCount = minSyncCallCount;
	}

}
