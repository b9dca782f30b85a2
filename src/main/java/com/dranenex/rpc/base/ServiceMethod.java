/*
 * Persistent method record in t_method, linked to its service through serviceName; new objects
 * start with deleteFlag 1 and auth 0.
 */
package com.dranenex.rpc.base;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.Id;
import javax.persistence.Table;

/**
 * 集群中服务的方法，id为 服务名:方法名
 */
@Entity
@Table(name = "t_method")
public class ServiceMethod {
	@Id
	private String id;

	@Column(name = "service_name")
	private String serviceName;

	private String name;

	@Column(name = "return_clazz")
	private String returnClass;

	/** 0：已删除，1：存在 */
	@Column(name = "delete_flag")
	private int deleteFlag = 1;

	/** 权限，-99为不需要验证 */
	private int auth = 0;

	public ServiceMethod() {
	}

	/**
	 * The id is stored exactly as given and is not built from serviceName and name, so callers
	 * pass the service:method form themselves, e.g. orderService:find.
	 */
	public ServiceMethod(String id, String serviceName, String name, String returnClass) {
		this.id = id;
		this.serviceName = serviceName;
		this.name = name;
		this.returnClass = returnClass;
	}

	public String getId() {
		return id;
	}

	public String getServiceName() {
		return serviceName;
	}

	public String getName() {
		return name;
	}

	public int getDeleteFlag() {
		return deleteFlag;
	}

	public void setDeleteFlag(int deleteFlag) {
		this.deleteFlag = deleteFlag;
	}

	public int getAuth() {
		return auth;
	}
}
