/*
 * JPA entity for one user's grant on a table service, keyed by user and service code. Besides the
 * limit fields it holds a type array that TableTypeUtils.initType expands into the transient
 * insert, update and select flags.
 */
package com.dranenex.rpc.call.table.entity;

import com.dranenex.rpc.base.constants.Constants;

import javax.persistence.Column;
import javax.persistence.EmbeddedId;
import javax.persistence.Entity;
import javax.persistence.Table;
import javax.persistence.Transient;

@Entity
@Table(name = "user_table")
public class UserTable {
    @EmbeddedId
    public UserTablePK id;

    public String status=Constants.ENDABLE;

    @Column(name = "start_date")
    public String startDate;

    @Column(name = "end_date")
    public String endDate;

    @Column(name = "max_count")
    public long maxCount = Constants.LIMIT_PASS;

    @Column(name = "call_count")
    public long callCount = 0;


    @Transient
    public long callCountTemp = 0;

    @Column(name = "total_count")
    public long totalCount = 0;

    @Column(name = "call_count_time")
    public String callCountTime;

    @Column(name = "limit_")
    public int limit_ = 0;

    // 权限位：下标0插入、2更新、3查询，'0'表示禁用
    public char[] type;

    /**
     * These three flags are not persisted and keep their defaults, select only, until initType
     * runs.
     */
    @Transient
    public boolean isInsert=false;

    @Transient
    public boolean isUpdate=false;

    @Transient
    public boolean isSelect=true;

    /**
     * Unlike UserMethod, both constructors create the key, so id.userId can be set directly.
     */
    public UserTable(){
        this.id=new UserTablePK();
    }

    public UserTable(String serveCode) {
        this.id=new UserTablePK();
        this.id.serviceCode=serveCode;
    }
}
