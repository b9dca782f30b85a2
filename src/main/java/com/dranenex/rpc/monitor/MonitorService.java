/*
 * Records one service exposed by a node as a JPA entity mapped to t_monitor_service, keyed by
 * host:port:name. It is linked to its MonitorNode through nodeId, which is host:port, the same
 * form as that node's id. Its MonitorMethod list and rpcClassType are transient, so they live only
 * in memory and start as an empty list and Singleton.
 */
package com.dranenex.rpc.monitor;

import com.dranenex.reflect.enums.RpcClassType;

import java.util.ArrayList;
import java.util.List;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.Id;
import javax.persistence.Table;
import javax.persistence.Transient;

@Entity
@Table(name = "t_monitor_service")
public class MonitorService
{
	@Id
	private String id;
	private String host;

	@Column(name = "call_port")
	private int callPort;

	private String name;

	private String clazz;
	private String app;
	private String status = "启用";

	private String description;

	@Column(name = "delete_flag")
	private int deleteFlag = 1;

	@Column(name = "call_max_count")
	private long callMaxCount = -1;

	@Column(name = "node_id")
	private String nodeId;

	@Transient
	private RpcClassType rpcClassType = RpcClassType.Singleton;

	@Transient
	private List<MonitorMethod> methods = new ArrayList<MonitorMethod>();

	public MonitorService()
	{
	}

	/**
	 * port is not kept as a field; it only appears inside id and nodeId, while callPort is stored
	 * on its own.
	 */
	public MonitorService(String host, int port, int callPort, String name)
	{
		this.id = host + ":" + port + ":" + name;
		this.host = host;
		this.callPort = callPort;
		this.name = name;
		this.nodeId = (host + ":" + port);
	}

	public String getId()
	{
		return id;
	}

	public void setId(String id)
	{
		this.id = id;
	}

	public String getHost()
	{
		return host;
	}

	public void setHost(String host)
	{
		this.host = host;
	}

	public int getCallPort()
	{
		return callPort;
	}

	public void setCallPort(int callPort)
	{
		this.callPort = callPort;
	}

	public String getName()
	{
		return name;
	}

	public void setName(String name)
	{
		this.name = name;
	}

	public String getClazz()
	{
		return clazz;
	}

	public void setClazz(String clazz)
	{
		this.clazz = clazz;
	}

	public String getApp()
	{
		return app;
	}

	public void setApp(String app)
	{
		this.app = app;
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

	public void setCallMaxCount(long callMaxCount)
	{
		this.callMaxCount = callMaxCount;
	}

	public List<MonitorMethod> getMethods()
	{
		return methods;
	}

	public void setMethods(List<MonitorMethod> methods)
	{
		this.methods = methods;
	}

	public int getDeleteFlag()
	{
		return deleteFlag;
	}

	public void setDeleteFlag(int deleteFlag)
	{
		this.deleteFlag = deleteFlag;
	}

	public String getNodeId()
	{
		return nodeId;
	}

	/**
	 * Rebuilds nodeId from the current host and the given port, so the host must be set first if
	 * it changes. id is left as it was, so it can stop matching nodeId.
	 */
	public void setNodeId(int port)
	{
		this.nodeId = (this.host + ":" + port);
	}

	public RpcClassType getRpcClassType()
	{
		return rpcClassType;
	}

	public void setRpcClassType(RpcClassType rpcClassType)
	{
		this.rpcClassType = rpcClassType;
	}
}
