/*
 * Persistent connection settings in t_myqdp_datasource. Each new object gets a random UUID id and
 * starts with status Constants.ENDABLE, so a freshly saved row counts as enabled; the connection
 * fields have setters but no getters in this class.
 */
package com.dranenex.rpc.call.table.entity;

import com.dranenex.rpc.base.constants.Constants;

import java.util.UUID;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.Id;
import javax.persistence.Table;

/**
 * 数据源，DBManager按id（connectId）打开启用的数据源
 */
@Entity
@Table(name = "t_myqdp_datasource")
public class Datasource {
    @Id
    private String id = UUID.randomUUID().toString();

    @Column(name = "driver_class")
    private String driverClass;

    @Column(name = "jdbc_url")
    private String jdbcUrl;

    @Column(name = "user_name")
    private String userName;

    private String password;

    /**
     * mysql、oracle、sqlserver、xinghuan
     */
    @Column(name = "db_type")
    private String dbType;

    /**
     * Applies only to newly built objects; a row loaded by JPA takes its stored status instead.
     */
    private String status = Constants.ENDABLE;

    public String getId() {
        return id;
    }

    public void setDriverClass(String driverClass) {
        this.driverClass = driverClass;
    }

    public void setJdbcUrl(String jdbcUrl) {
        this.jdbcUrl = jdbcUrl;
    }

    public void setUserName(String userName) {
        this.userName = userName;
    }

    public void setPassword(String password) {
        this.password = password;
    }

    public void setDbType(String dbType) {
        this.dbType = dbType;
    }
}
