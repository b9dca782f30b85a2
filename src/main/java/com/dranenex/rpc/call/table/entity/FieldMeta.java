/*
 * Persistent column description for a table service in t_field_meta, linked to its TableMeta
 * through tableServiceMetaId. A random UUID id is assigned at construction; only enName can be
 * read back, while name, type, default value and parent link are set-only.
 */
package com.dranenex.rpc.call.table.entity;

import java.util.UUID;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.Id;
import javax.persistence.Table;

/**
 * 表服务可用的字段
 */
@Entity
@Table(name = "t_field_meta")
public class FieldMeta {
    @Id
    private String id = UUID.randomUUID().toString();

    /**
     * 所属表服务的Id（TableMeta.id）
     */
    @Column(name = "table_service_meta_id")
    private String tableServiceMetaId;

    /**
     * 字段名（数据库列名）
     */
    @Column(name = "en_name")
    private String enName;

    private String name;

    private String type;

    @Column(name = "default_value")
    private String defaultValue;

    /**
     * Mapped column with no getter or setter here, so a new object keeps 0 until one is loaded
     * from a stored row.
     */
    private int sort;

    public String getEnName() {
        return enName;
    }

    public void setEnName(String enName) {
        this.enName = enName;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setType(String type) {
        this.type = type;
    }

    public void setDefaultValue(String defaultValue) {
        this.defaultValue = defaultValue;
    }

    public void setTableServiceMetaId(String tableServiceMetaId) {
        this.tableServiceMetaId = tableServiceMetaId;
    }
}
