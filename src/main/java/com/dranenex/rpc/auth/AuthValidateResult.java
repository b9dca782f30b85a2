/*
 * Holds the result of an authorization check: the user, plus either the method grant or the table
 * grant, whichever the chosen constructor set; the other stays null.
 */
package com.dranenex.rpc.auth;

import com.dranenex.rpc.call.table.entity.UserMethod;
import com.dranenex.rpc.call.table.entity.UserTable;

public class AuthValidateResult {
	public final User user;
	public UserMethod userMethod;
	public UserTable userTable;

	public AuthValidateResult(User user) {
		super();
		this.user = user;
	}

	public AuthValidateResult(User user, UserMethod userMethod) {
		this(user);
		this.userMethod =userMethod;
	}

	public AuthValidateResult(User user, UserTable userTable) {
		this(user);
		this.userTable = userTable;
	}

}
