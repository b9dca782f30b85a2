/*
 * JPA entity for one user's grant on a URL service, keyed by user and service code, with the same
 * status, date-window and count fields as UserTable plus the url itself.
 */
package com.dranenex.rpc.call.url.entity;

import com.dranenex.rpc.base.constants.Constants;

import javax.persistence.Column;
import javax.persistence.EmbeddedId;
import javax.persistence.Entity;
import javax.persistence.Table;
import javax.persistence.Transient;

/**
 * UrlTable数据对象C
 */
@Entity
@Table(name = "user_url")
public class UserUrl {
    @EmbeddedId
    public UserUrlPK id;

    public String status=Constants.ENDABLE;

    @Column(name = "start_date")
    public String startDate;

    @Column(name = "end_date")
    public String endDate;

    @Column(name = "max_count")
    public long maxCount = Constants.LIMIT_PASS;

    @Column(name = "call_count")
    public long callCount = 0;


    /**
     * Transient, so changes to this counter are lost when the entity is reloaded.
     */
    @Transient
    public long callCountTemp = 0;

    @Column(name = "total_count")
    public long totalCount = 0;

    @Column(name = "call_count_time")
    public String callCountTime;

    @Column(name = "limit_")
    public int limit_ = 0;

    public String url;

    public UserUrl(){
        this.id=new UserUrlPK();
    }

    public UserUrl(String serveCode) {
        this.id=new UserUrlPK();
        this.id.serviceCode=serveCode;
    }
}
