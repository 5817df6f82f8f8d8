package io.gitee.oneMiku.mikumvc.controller;

import cn.hutool.extra.spring.SpringUtil;

import io.gitee.oneMiku.mikumvc.entity.BaseEntity;
import io.gitee.oneMiku.mikumvc.repository.BaseRepository;

import jakarta.persistence.EntityManager;

import java.io.Serializable;

/**
 * <pre>
 * 基础控制层接口
 * </pre>
 *
 * @param <E>  实体类型
 * @param <R>  仓库类型
 * @param <ID> 实体id类型
 */
public interface BaseController<E extends BaseEntity<ID>, R extends BaseRepository<E, ID>, ID extends Serializable> {
    
    /**
     * 实体管理对象
     */
    EntityManager ENTITY_MANAGER = SpringUtil.getBean(EntityManager.class);
    
    /**
     * 功能描述: 仓库对象
     *
     * @return 仓库对象
     */
    R getRepository();
    
    /**
     * 功能描述: 实体对象的类型
     *
     * @return 实体类型
     */
    Class<E> getEntityClass();
}
