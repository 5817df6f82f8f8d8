/*
 * Gives a ready-to-use read and statistics controller by reading its repository and entity types
 * from the generic arguments of the concrete subclass, so a subclass only needs to declare its
 * type parameters.
 */
package io.gitee.oneMiku.mikumvc.controller;

import cn.hutool.core.util.TypeUtil;
import cn.hutool.extra.spring.SpringUtil;

import io.gitee.oneMiku.mikumvc.entity.BaseEntity;
import io.gitee.oneMiku.mikumvc.repository.BaseRepository;

import java.io.Serializable;
import java.util.Optional;

/**
 * 基础视图操作接口，用于视图查询等只读功能
 *
 * @param <E>  指定实体
 * @param <R>  指定repository
 * @param <ID> 指定主键
 */
public class ViewController<E extends BaseEntity<ID>, R extends BaseRepository<E, ID>, ID extends Serializable>
        implements ReadController<E, R, ID>, StatisticalController<E, R, ID> {

    /**
     * 获取Repository
     */
    @SuppressWarnings("unchecked")
    private final R repository = Optional.ofNullable((Class<R>) TypeUtil.getTypeArgument(getClass(), 1))
            .map(SpringUtil::getBean).orElse(null);

    /**
     * Type argument 0 of the concrete runtime class is the entity; argument 1 is the repository
     * type, looked up as a Spring bean above.
     */
    private final Class<E> entityClass = (Class<E>) TypeUtil.getTypeArgument(getClass(), 0);

    @Override
    public R getRepository() {
        return repository;
    }

    @Override
    public Class<E> getEntityClass() {
        return entityClass;
    }
}
