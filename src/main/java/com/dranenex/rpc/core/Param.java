/*
 * Persistent node parameter in t_param keyed by code; value is the only field with a setter, and
 * local decides whether the database or the configuration file wins.
 */
package com.dranenex.rpc.core;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.Id;
import javax.persistence.Table;

/**
 * 数据库中的节点参数
 */
@Entity
@Table(name = "t_param")
public class Param {
	@Id
	private String code;

	private String value;

	/** 0：以数据库为准，1：配置文件可覆盖，2：限流参数 */
	private int local;

	private String type;

	@Column(name = "inner_type")
	private String innerType;

	public String getCode() {
		return code;
	}

	public String getValue() {
		return value;
	}

	public void setValue(String value) {
		this.value = value;
	}

	public int getLocal() {
		return local;
	}

	public String getType() {
		return type;
	}

	public String getInnerType() {
		return innerType;
	}
}
