/*
 * Composite key for UserMethod: user id, service and method codes.
 */
package com.dranenex.rpc.call.table.entity;

import java.io.Serializable;

import javax.persistence.Column;
import javax.persistence.Embeddable;

@Embeddable
public class UserMethodPK implements Serializable {

    private static final long serialVersionUID = -9014421256418024013L;
    @Column(name = "user_id")
    public String userId;

    @Column(name = "service")
    public String service;

    /**
     * 方法code
     */
    public String method;
}
