/*
 * Describes one cluster node as a JPA entity mapped to t_monitor_node, keyed by host:port, with a
 * separate callPort. It carries node-wide call counters and min/max/first/last call times, updated
 * the same way as the per-method statistics, plus hardware details gathered by setComputerInfo.
 * Fields marked @Transient are kept only in memory and are not written to the table. These include
 * the cpu, free memory, io and network readings, the client and server address lists and the sync
 * flag.
 */
package com.dranenex.rpc.monitor;

import com.dranenex.myqdp.hardware.HardWareUtils;
import com.dranenex.myqdp.server.utils.StringUtils;
import com.dranenex.rpc.node.Node;
import com.dranenex.rpc.node.NodeUtils;

import java.util.ArrayList;
import java.util.List;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.Id;
import javax.persistence.Table;
import javax.persistence.Transient;

@Entity
@Table(name = "t_monitor_node")
public class MonitorNode
{
	@Id
	private String id;

	private String name;
	private String host;

	@Column(name = "call_port")
	private int callPort;

	private int port;
	private String status = "启用";
	private String os;

	@Column(name = "os_memory")
	private String osMemory;

	@Column(name = "vm_memory")
	private String vmMemory;

	@Column(name = "start_time")
	private String startTime;

	@Column(name = "end_time")
	private String endTime;

	@Column(name = "call_max_count")
	private long callMaxCount = -1;

	@Column(name = "call_count")
	private long callCount = 0;

	@Column(name = "call_wait_count")
	private long callWaitCount = 0;

	@Column(name = "call_time_out_count")
	private int callTimeOutCount = 0;

	@Column(name = "call_error_count")
	private int callErrorCount = 0;

	@Column(name = "call_min_time")
	private int callMinTime = -1;

	@Column(name = "call_max_time")
	private int callMaxTime = -1;

	@Column(name = "call_first_time")
	private String callFirstTime = StringUtils.getCurrentTime();

	@Column(name = "call_last_time")
	private String callLastTime = "-1";

	@Column(name = "cpu_id")
	private String cpuId;

	@Column(name = "mac")
	private String mac;

	@Column(name = "mother_board")
	private String motherboard;
	private int monitor = 0;

	@Transient
	private String cpu;

	@Transient
	private String freeMemory;

	@Transient
	private String io;

	@Transient
	private String network;

	/**
	 * Both address lists start empty rather than null; the setters replace the list reference
	 * rather than its contents.
	 */
	@Transient
	private List<String> clientAddrs = new ArrayList<String>();

	@Transient
	private List<String> serverAddrs = new ArrayList<String>();

	@Transient
	private boolean isSyncDB = false;

	public MonitorNode()
	{
	}

	/**
	 * id is host:port, the same string getClusterAddr returns and the nodeId that MonitorService
	 * builds from the same host and port.
	 */
	public MonitorNode(String name, String host, int port, int callPort)
	{
		this.id = host + ":" + port;
		this.name = name;
		this.host = host;
		this.port = port;
		this.callPort = callPort;
	}

	/**
	 * Delegates so the id is built the same way, then overrides the default status.
	 */
	public MonitorNode(String name, String host, int port, int callPort, String status)
	{
		this(name, host, port, callPort);
		this.status = status;
	}

	/**
	 * Reads identifiers and OS details from Node, HardWareUtils and NodeUtils each time it runs.
	 * The memory figures get an "Mb" suffix appended to whatever number those calls return, so
	 * they are stored as text.
	 */
	public void setComputerInfo()
	{
		this.cpuId = Node.getCpuId();
		this.mac = Node.getMac();
		this.motherboard = Node.getMotherboard();

		this.os = HardWareUtils.getOSName();
		this.osMemory = (NodeUtils.getOsMemory() + "Mb");
		this.vmMemory = (NodeUtils.getVmMemory() + "Mb");
	}

	public void setCallMaxCount(long callMaxCount)
	{
		this.callMaxCount = callMaxCount;
	}

	/**
	 * Takes no argument and adds one call; synchronized on this node so concurrent increments are
	 * not lost.
	 */
	public synchronized void setCallCount()
	{
		this.callCount += 1;
	}

	/**
	 * true adds a waiting call and false removes one. The int overload below overwrites the count
	 * instead, and an int argument resolves to that one.
	 */
	public synchronized void setCallWaitCount(boolean add)
	{

		if (add)
		{

			this.callWaitCount += 1;
		} else
		{
			this.callWaitCount -= 1;
		}
	}

	public void setCallWaitCount(int num)
	{
		this.callWaitCount = num;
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
	 * A negative value marks no sample yet, so the first time is stored; after that only smaller
	 * times replace it.
	 */
	public void setCallMinTime(long time)
	{

		if (this.callMinTime < 0 || this.callMinTime > time)
		{
			this.callMinTime = (int) time;
		}
	}

	/**
	 * -1 marks no sample yet; otherwise only a larger time replaces the current maximum, e.g. 30
	 * then 80 gives 80, then 50 leaves 80.
	 */
	public void setCallMaxTime(long time)
	{

		if (this.callMaxTime == -1 || this.callMaxTime < time)
		{
			this.callMaxTime = (int) time;
		}
	}

	/**
	 * Keeps only the first recorded time, replacing the value only while it is null or "-1".
	 */
	public void setCallFirstTime(String time)
	{

		if ("-1".equals(this.callFirstTime) || this.callFirstTime == null)
		{
			this.callFirstTime = time;
		}
	}

	public void setCallLastTime(String callLastTime)
	{
		this.callLastTime = callLastTime;
	}

	public int getCallTimeOutCount()
	{
		return callTimeOutCount;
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

	public int getCallErrorCount()
	{
		return callErrorCount;
	}

	public long getCallWaitCount()
	{
		return callWaitCount;
	}

	public long getCallCount()
	{
		return callCount;
	}

	public String getCallLastTime()
	{
		return callLastTime;
	}

	public String getId()
	{
		return id;
	}

	public String getName()
	{
		return name;
	}

	public void setName(String name)
	{
		this.name = name;
	}

	public String getHost()
	{
		return host;
	}

	public void setHost(String host)
	{
		this.host = host;
	}

	public String getStatus()
	{
		return status;
	}

	public void setStatus(String status)
	{
		this.status = status;
	}

	public int getPort()
	{
		return port;
	}

	public void setPort(int port)
	{
		this.port = port;
	}

	public int getCallPort()
	{
		return callPort;
	}

	public void setCallPort(int callPort)
	{
		this.callPort = callPort;
	}

	public long getCallMaxCount()
	{
		return callMaxCount;
	}

	public String getCpu()
	{
		return cpu;
	}

	public void setCpu(String cpu)
	{
		this.cpu = cpu;
	}

	public String getOs()
	{
		return os;
	}

	public void setOs(String os)
	{
		this.os = os;
	}

	public String getOsMemory()
	{
		return osMemory;
	}

	public void setOsMemory(String osMemory)
	{
		this.osMemory = osMemory;
	}

	public String getVmMemory()
	{
		return vmMemory;
	}

	public void setVmMemory(String vmMemory)
	{
		this.vmMemory = vmMemory;
	}

	public String getFreeMemory()
	{
		return freeMemory;
	}

	public void setFreeMemory(String freeMemory)
	{
		this.freeMemory = freeMemory;
	}

	public String getIo()
	{
		return io;
	}

	public void setIo(String io)
	{
		this.io = io;
	}

	public String getNetwork()
	{
		return network;
	}

	public void setNetwork(String network)
	{
		this.network = network;
	}

	public List<String> getClientAddrs()
	{
		return clientAddrs;
	}

	public void setClientAddrs(List<String> clientAddrs)
	{
		this.clientAddrs = clientAddrs;
	}

	public List<String> getServerAddrs()
	{
		return serverAddrs;
	}

	public void setServerAddrs(List<String> serverAddrs)
	{
		this.serverAddrs = serverAddrs;
	}

	public boolean isSyncDB()
	{
		return isSyncDB;
	}

	public void setSyncDB(boolean isSyncDB)
	{
		this.isSyncDB = isSyncDB;
	}

	/**
	 * Joins host with callPort, unlike getClusterAddr, which uses port.
	 */
	public String getCallAddr()
	{

		return this.host + ":" + this.callPort;
	}

	/**
	 * Matches the id the argument constructors build only while host and port are unchanged,
	 * because setHost and setPort do not update id.
	 */
	public String getClusterAddr()
	{

		return this.host + ":" + this.port;
	}

	public String getStartTime()
	{
		return startTime;
	}

	public void setStartTime(String startTime)
	{
		this.startTime = startTime;
	}

	public String getEndTime()
	{
		return endTime;
	}

	public void setEndTime(String endTime)
	{
		this.endTime = endTime;
	}

	public String getCpuId()
	{
		return cpuId;
	}

	public void setCpuId(String cpuId)
	{
		this.cpuId = cpuId;
	}

	public String getMac()
	{
		return mac;
	}

	public void setMac(String mac)
	{
		this.mac = mac;
	}

	public int getMonitor()
	{
		return monitor;
	}

	public void setMonitor(int monitor)
	{
		this.monitor = monitor;
	}

	public void setId(String id)
	{
		this.id = id;
	}

	public String getMotherboard()
	{
		return motherboard;
	}

	public void setMotherboard(String motherboard)
	{
		this.motherboard = motherboard;
	}

}
