/*
 * Composite key for UserTable, pairing the user_id column with the service_code column.
 */
package com.dranenex.rpc.call.table.entity;

import java.io.Serializable;

import javax.persistence.Column;
import javax.persistence.Embeddable;

@Embeddable
public class UserTablePK implements Serializable {

    private static final long serialVersionUID = 8297425153713805906L;
    @Column(name = "user_id")
    public String userId;

    @Column(name = "service_code")
    public String serviceCode;
}
