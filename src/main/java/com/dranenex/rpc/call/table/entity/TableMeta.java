/*
 * Persistent table-service record in t_table_meta that maps a service code to one table in the
 * datasource whose id is connectId. Each new object gets a random UUID id; tableGroup can be read
 * but has no setter, so it is filled only from a stored row.
 */
package com.dranenex.rpc.call.table.entity;

import java.util.UUID;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.Id;
import javax.persistence.Table;

/**
 * 表服务：按服务编码发布某个数据源中的一张表
 */
@Entity
@Table(name = "t_table_meta")
public class TableMeta {
    @Id
    private String id = UUID.randomUUID().toString();

    /**
     * 表服务编码
     */
    private String code;

    @Column(name = "table_name")
    private String tableName;

    /**
     * 数据源Id（t_myqdp_datasource）
     */
    @Column(name = "connect_id")
    private String connectId;

    @Column(name = "table_group")
    private String tableGroup;

    public String getId() {
        return id;
    }

    public String getCode() {
        return code;
    }

    public String getTableName() {
        return tableName;
    }

    public String getConnectId() {
        return connectId;
    }

    public String getTableGroup() {
        return tableGroup;
    }

    public void setCode(String code) {
        this.code = code;
    }

    public void setTableName(String tableName) {
        this.tableName = tableName;
    }

    public void setConnectId(String connectId) {
        this.connectId = connectId;
    }
}
