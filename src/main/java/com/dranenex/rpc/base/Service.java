/*
 * Persistent service record in t_service keyed by service name; a new Service starts with
 * deleteFlag 1 (present) and auth 0, so it is not marked as exempt from verification.
 */
package com.dranenex.rpc.base;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.Id;
import javax.persistence.Table;

/**
 * 集群中的服务（按服务名唯一）
 */
@Entity
@Table(name = "t_service")
public class Service {
	@Id
	private String name;

	private String clazz;

	/** 0：已删除，1：存在 */
	@Column(name = "delete_flag")
	private int deleteFlag = 1;

	/** 权限，-99为不需要验证 */
	private int auth = 0;

	public Service() {
	}

	public Service(String name, String clazz) {
		this.name = name;
		this.clazz = clazz;
	}

	public String getName() {
		return name;
	}

	public String getClazz() {
		return clazz;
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
