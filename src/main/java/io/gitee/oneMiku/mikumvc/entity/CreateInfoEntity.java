/*
 * Adds four audit columns on top of BaseEntity. AuditingEntityListener fills them through the
 * Spring Data annotations: creator and creation time when a row is first persisted, and last
 * modifier and modification time on each save. Nothing is filled unless auditing is switched on in
 * the application, as ExampleApplication does.
 */
package io.gitee.oneMiku.mikumvc.entity;

import jakarta.persistence.EntityListeners;
import jakarta.persistence.MappedSuperclass;

import java.io.Serializable;
import java.util.Date;

import org.springframework.data.annotation.CreatedBy;
import org.springframework.data.annotation.CreatedDate;
import org.springframework.data.annotation.LastModifiedBy;
import org.springframework.data.annotation.LastModifiedDate;
import org.springframework.data.jpa.domain.support.AuditingEntityListener;

/**
 * 带创建信息的实体
 * <p>
 * 创建者、创建时间、最后修改者、最后修改时间由 Spring Data JPA 审计填充，需在应用上开启 {@code @EnableJpaAuditing}
 *
 * @param <ID> 实体id类型
 */
@MappedSuperclass
@EntityListeners(AuditingEntityListener.class)
public abstract class CreateInfoEntity<ID extends Serializable> extends BaseEntity<ID> {
    /**
     * 创建者
     */
    @CreatedBy
    private String createdBy;

    /**
     * 创建时间
     */
    @CreatedDate
    private Date createdDate;

    /**
     * 最后修改者
     */
    @LastModifiedBy
    private String lastModifiedBy;

    /**
     * 最后修改时间
     */
    @LastModifiedDate
    private Date lastModifiedDate;

    public String getCreatedBy() {
        return createdBy;
    }

    public void setCreatedBy(String createdBy) {
        this.createdBy = createdBy;
    }

    public Date getCreatedDate() {
        return createdDate;
    }

    /**
     * The listener overwrites this when the row is first persisted, so a value set here before the
     * first save does not last. The example tests check that a date sent by the client is
     * replaced.
     */
    public void setCreatedDate(Date createdDate) {
        this.createdDate = createdDate;
    }

    public String getLastModifiedBy() {
        return lastModifiedBy;
    }

    public void setLastModifiedBy(String lastModifiedBy) {
        this.lastModifiedBy = lastModifiedBy;
    }

    public Date getLastModifiedDate() {
        return lastModifiedDate;
    }

    /**
     * Refreshed by the listener on each update, not only on the first persist.
     */
    public void setLastModifiedDate(Date lastModifiedDate) {
        this.lastModifiedDate = lastModifiedDate;
    }
}
