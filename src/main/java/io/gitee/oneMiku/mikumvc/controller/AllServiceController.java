/*
 * Concrete controller that joins the file, statistics and create/update/delete interfaces and
 * supplies their two abstract accessors. It resolves both accessors once, at construction, from
 * the generic arguments that the instantiated subclass declares.
 */
package io.gitee.oneMiku.mikumvc.controller;

import cn.hutool.core.util.TypeUtil;
import cn.hutool.extra.spring.SpringUtil;

import io.gitee.oneMiku.mikumvc.entity.BaseEntity;
import io.gitee.oneMiku.mikumvc.repository.BaseRepository;

import java.io.Serializable;
import java.util.Optional;

/**
 * <pre>
 * 全功能服务控制层,父接口的封装
 * </pre>
 *
 * @param <E>  实体类型
 * @param <R>  仓库类型
 * @param <ID> 实体id类型
 * @see FileController
 * @see StatisticalController
 * @see CreateUpdateAndDeleteController
 */
public class AllServiceController<E extends BaseEntity<ID>, R extends BaseRepository<E, ID>, ID extends Serializable>
        implements FileController<E, R, ID>, StatisticalController<E, R, ID>, CreateUpdateAndDeleteController<E, R, ID> {
    
    /**
     * 仓库对象
     */
    private final R repository;
    
    /**
     * 实体类型
     */
    private final Class<E> entityClass;
    
    @SuppressWarnings("unchecked")
    public AllServiceController() {
        // Index 1 is R as resolved against the runtime subclass, and its Spring bean is looked up.
        // If the argument cannot be resolved, the repository is left null.
        repository = Optional.ofNullable((Class<R>) TypeUtil.getTypeArgument(getClass(), 1)).map(SpringUtil::getBean).orElse(null);
        // Index 0 is the entity type E, resolved the same way.
        entityClass = (Class<E>) TypeUtil.getTypeArgument(getClass(), 0);
    }
    
    @Override
    public R getRepository() {
        return repository;
    }
    
    @Override
    public Class<E> getEntityClass() {
        return entityClass;
    }
}
