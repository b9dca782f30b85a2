/*
 * Persistent user record for t_user. The full constructor sets both id and personId from the same
 * personId and derives userKey by passing the user name to RpcEncryptionUtils.enc; the no-argument
 * constructor leaves every field at its default, as JPA needs.
 */
package com.dranenex.rpc.auth;

import com.dranenex.myqdp.rpc.utils.RpcEncryptionUtils;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.Id;
import javax.persistence.Table;

/**
 * 授权用户，每个节点由相同的构造参数得到相同的id与userKey
 */
@Entity
@Table(name = "t_user")
public class User {
	/** 用户主键，即人员Id */
	@Id
	private String id;

	/** 开发者账号加密后的值，调用时按enc(账号)查找 */
	@Column(name = "user_key")
	private String userKey;

	@Column(name = "person_id")
	private String personId;

	@Column(name = "user_name")
	private String userName;

	private String password;

	private String name;

	private String status;

	/** 权限，-99为管理员 */
	private int auth = 0;

	/** 本地限流标示，-99为不限 */
	@Column(name = "limit_")
	private int limit_ = 0;

	/** 用户默认调用次数，-99为不限 */
	@Column(name = "max_count")
	public long maxCount = 0;

	@Column(name = "last_logout")
	private String lastLogout;

	public User() {
	}

	/**
	 * No argument is checked here: a null userName goes straight to enc, and auth, limit_ and
	 * maxCount keep their default of 0, not the -99 marker.
	 */
	public User(String personId, String userName, String password, String name, String status) {
		this.id = personId;
		this.userKey = RpcEncryptionUtils.enc(userName);
		this.personId = personId;
		this.userName = userName;
		this.password = password;
		this.name = name;
		this.status = status;
	}

	public String getId() {
		return id;
	}

	public String getUserKey() {
		return userKey;
	}

	public String getStatus() {
		return status;
	}

	public void setStatus(String status) {
		this.status = status;
	}

	public int getAuth() {
		return auth;
	}

	public int getLimit_() {
		return limit_;
	}
}
