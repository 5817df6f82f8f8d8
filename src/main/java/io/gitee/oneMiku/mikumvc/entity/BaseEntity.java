/*
 * Mapped superclass that gives every entity a database-generated identity key and a Boolean flag
 * column. The flag is TRUE for a live row and null for a logically deleted one. It has no table of
 * its own; each subclass inherits both columns.
 */
package io.gitee.oneMiku.mikumvc.entity;

import jakarta.persistence.GeneratedValue;
import jakarta.persistence.GenerationType;
import jakarta.persistence.Id;
import jakarta.persistence.MappedSuperclass;

import java.io.Serializable;

/**
 * 基础实体
 * <p>
 * 所有实体都要继承此实体，flag 为 TRUE 表示数据有效，为 NULL 表示已被逻辑删除
 *
 * @param <ID> 实体id类型
 */
@MappedSuperclass
public abstract class BaseEntity<ID extends Serializable> {
    /**
     * 主键
     */
    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    private ID id;

    /**
     * 标志位：TRUE 有效，NULL 已删除
     */
    private Boolean flag;

    public ID getId() {
        return id;
    }

    public void setId(ID id) {
        this.id = id;
    }

    public Boolean getFlag() {
        return flag;
    }

    public void setFlag(Boolean flag) {
        this.flag = flag;
    }
}
