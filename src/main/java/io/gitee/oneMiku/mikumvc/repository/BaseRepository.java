/*
 * Base repository for entities with a soft-delete flag. Every delete path funnels into
 * deleteAllById, which runs an update setting flag to NULL instead of removing rows. The
 * overridden lookups (existsById, findById, findAllById, findAll) match only rows whose flag is
 * TRUE, so soft-deleted rows drop out of them. The two static helpers prepare an entity before
 * saving: one nulls its audit fields, the other drops associations that carry no usable key.
 */
package io.gitee.oneMiku.mikumvc.repository;

import cn.hutool.core.bean.BeanUtil;

import io.gitee.oneMiku.mikumvc.entity.BaseEntity;
import io.gitee.oneMiku.mikumvc.entity.CreateInfoEntity;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Objects;
import java.util.Optional;

import org.springframework.data.domain.Example;
import org.springframework.data.jpa.domain.Specification;
import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.data.jpa.repository.JpaSpecificationExecutor;
import org.springframework.data.jpa.repository.Modifying;
import org.springframework.data.jpa.repository.Query;
import org.springframework.data.repository.NoRepositoryBean;
import org.springframework.transaction.annotation.Transactional;

/**
 * 基础Repository
 * <p>
 * 所有实体Repository都要继承此Repository
 *
 */
@NoRepositoryBean
public interface BaseRepository<T extends BaseEntity<ID>, ID extends Serializable> extends
        JpaRepository<T, ID>, JpaSpecificationExecutor<T> {
    /**
     * 如果该实体继承{@link CreateInfoEntity}
     * 则将所有创建相关字段置空
     *
     * @param entity 实体
     */
    static void clearNullCreateInfoIfHas(BaseEntity<? extends Serializable> entity) {
        // Only entities extending CreateInfoEntity have audit fields; any other entity is left
        // untouched, and the creator, creation date, last modifier and last modification date are
        // all reset together.
        if (entity instanceof CreateInfoEntity) {
            CreateInfoEntity<Serializable> createInfoEntity = ((CreateInfoEntity<Serializable>) entity);
            createInfoEntity.setCreatedBy(null);
            createInfoEntity.setCreatedDate(null);
            createInfoEntity.setLastModifiedBy(null);
            createInfoEntity.setLastModifiedDate(null);
        }
    }

    /**
     * 将所有关联的其他表实体中主键为null或等于nullValue的实体置空
     *
     * @param entity    实体
     * @param nullValue 为空的值
     */
    static void clearNullForeignKey(BaseEntity<? extends Serializable> entity, Serializable nullValue) {
        // The third argument true makes beanToMap skip null properties, so only set values are
        // inspected; the map keys are the property names later passed back to setProperty.
        BeanUtil.beanToMap(entity, false, true)
                .forEach((key, value) -> {
                    if (BaseEntity.class.isAssignableFrom(value.getClass())) {
                        BaseEntity<?> valueEntity = (BaseEntity<?>) value;
                        // Ids are compared as strings, so a nullValue of a different numeric type
                        // still matches: with nullValue 0 and an associated id of 0L, both become
                        // "0" and the association is set to null.
                        if (Objects.isNull(valueEntity.getId()) || Objects.equals(String.valueOf(valueEntity.getId()), String.valueOf(nullValue))) {
                            BeanUtil.setProperty(entity, key, null);
                        }
                    }
                });
    }

    /**
     * 根据主键集合批量删除实体
     * <p>
     * 实际走的是更新sql，只是将实体标志位置空
     *
     * @param ids 主键集合
     */
    @Modifying
    @Transactional
    @Query("UPDATE #{#entityName} t SET t.flag = NULL WHERE t.id in ?1")
    void deleteAllById(Iterable<? extends ID> ids);

    /**
     * {@inheritDoc}
     */
    @Override
    @Modifying
    @Transactional
    default void deleteById(ID id) {
        // Wrapping the id in a one-element set lets a single delete use the same flag-clearing
        // update as bulk deletes.
        this.deleteAllById(Collections.singleton(id));
    }

    /**
     * {@inheritDoc}
     */
    @Override
    @Modifying
    @Transactional
    default void delete(T entity) {
        this.deleteById(entity.getId());
    }

    /**
     * {@inheritDoc}
     */
    @Modifying
    @Transactional
    default void deleteAll(Iterable<? extends T> entities) {
        // Ids are collected first so that all the given entities are soft-deleted by one update
        // statement instead of one per entity.
        ArrayList<ID> list = new ArrayList<>();
        entities.forEach(x -> list.add(x.getId()));
        this.deleteAllById(list);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    @Query("select (count(t.id) > 0) from #{#entityName} t where t.id = ?1 and t.flag = TRUE")
    boolean existsById(ID id);

    /**
     * {@inheritDoc}
     */
    @Override
    @Query("from #{#entityName} t where t.id = ?1 and t.flag = TRUE")
    Optional<T> findById(ID id);

    /**
     * {@inheritDoc}
     */
    @Override
    @Query("from #{#entityName} t where t.id in ?1 and t.flag = TRUE")
    List<T> findAllById(Iterable<ID> ids);

    /**
     * {@inheritDoc}
     */
    @Override
    @Query("from #{#entityName} t where t.flag = TRUE")
    List<T> findAll();

    /**
     * {@inheritDoc}
     */
    default <S extends T> Optional<S> findOne(final Example<S> example) {
        // Returns the first element of the full result list, or empty when nothing matches; more
        // than one match is not treated as an error here.
        return this.findAll(example).stream()
                .findFirst();
    }

    /**
     * {@inheritDoc}
     */
    default Optional<T> findOne(final Specification<T> spec) {
        return this.findAll(spec).stream()
                .findFirst();
    }
}
