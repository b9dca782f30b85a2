/*
 * Holds per-method call statistics for one remote service method as a JPA entity mapped to
 * t_monitor_method. The constructor keys it as serviceId:name and takes description and meta from
 * the first MethodMeta it is given. Synchronized methods adjust the call, waiting, timeout and
 * error counters. The time setters fold each new sample into the minimum, maximum, average and
 * first/last values, using -1 as the not-yet-set marker. The average reads the counters' current
 * values, so its result depends on what has been recorded for the call so far.
 */
package com.dranenex.rpc.monitor;

import com.dranenex.reflect.meta.MethodMeta;

import java.util.List;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.Id;
import javax.persistence.Table;
import javax.persistence.Transient;

@Entity
@Table(name = "t_monitor_method")
public class MonitorMethod
{
	@Id
	private String id;

	@Column(name = "service_id")
	private String serviceId;

	private String name;
	private String status = "启用";
	private String description;

	@Column(name = "delete_flag")
	private int deleteFlag = 1;

	@Column(name = "call_max_count")
	private long callMaxCount = -1;

	@Column(name = "call_count")
	private long callCount = 0;

	@Column(name = "call_wait_count")
	private long callWaitCount = 0;

	@Column(name = "call_time_out_count")
	private long callTimeOutCount = 0;

	@Column(name = "call_error_count")
	private int callErrorCount = 0;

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

	@Column(name = "return_clazz")
	private String returnClass;

	@Transient
	private MethodMeta meta;

	public MonitorMethod()
	{
	}

	/**
	 * A null or empty meta list leaves description and meta null; when the list has entries, only
	 * the first is used and the rest are ignored.
	 */
	public MonitorMethod(String serviceId, String name, List<MethodMeta> meta)
	{
		setId(serviceId + ":" + name);
		setName(name);
		setServiceId(serviceId);

		if (meta != null && meta.size() > 0)
		{
			this.description = meta.get(0).getDesc();
		}

		setMeta(meta);
	}

	public synchronized void addCallCount()
	{
		this.callCount += 1;
	}

	/**
	 * Passing true adds one waiting call and false removes one; a null Boolean throws
	 * NullPointerException when unboxed. An int argument selects the overload below instead, which
	 * overwrites the count.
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

	/**
	 * Only the first recorded time is kept: the value is replaced only while it is still the "-1"
	 * marker or null.
	 */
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
	 * A negative value means no sample yet, so the first call stores time; later calls keep the
	 * smaller value, e.g. -1 then 40 gives 40, then 25 gives 25, then 60 leaves 25.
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
	 * Running mean over calls that have ended without waiting, error or timeout. While the average
	 * is unset or count is at most 1, the sample replaces it. Otherwise, e.g. average 100, count 3
	 * and time 130 give (100*2+130)/3 = 110, with integer division truncating.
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

	public void setReturnClass(String returnClass)
	{
		this.returnClass = returnClass;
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

	public String getName()
	{
		return name;
	}

	public void setName(String name)
	{
		this.name = name;
	}

	public String getStatus()
	{
		return status;
	}

	public void setStatus(String status)
	{
		this.status = status;
	}

	public String getDescription()
	{
		return description;
	}

	public void setDescription(String description)
	{
		this.description = description;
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

	public int getCallErrorCount()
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

	public MethodMeta getMeta()
	{
		return meta;
	}

	/**
	 * A null or empty list leaves the current meta unchanged instead of clearing it.
	 */
	public void setMeta(List<MethodMeta> metas)
	{

		if (metas != null && metas.size() > 0)
		{
			this.meta = metas.get(0);
		}
	}

	public int getDeleteFlag()
	{
		return deleteFlag;
	}

	public void setDeleteFlag(int deleteFlag)
	{
		this.deleteFlag = deleteFlag;
	}

	public String getReturnClass()
	{
		return returnClass;
	}
}
