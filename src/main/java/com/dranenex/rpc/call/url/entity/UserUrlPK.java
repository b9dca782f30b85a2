/*
 * Composite key for UserUrl, combining the user_id and service_code columns; its layout matches
 * UserTablePK, but it is a separate class.
 */
package com.dranenex.rpc.call.url.entity;

import java.io.Serializable;

import javax.persistence.Column;
import javax.persistence.Embeddable;

/**
 * UrlTable数据对象P
 */
@Embeddable
public class UserUrlPK implements Serializable {

    private static final long serialVersionUID = 1874506784082648250L;
    /**
     * 人员id
     */
    @Column(name = "user_id")
    public String userId;

    /**
     * 服务code
     */
    @Column(name = "service_code")
    public String serviceCode;
}
