package io.gitee.oneMiku.mikumvc.controller;

import cn.hutool.core.bean.BeanUtil;
import cn.hutool.core.convert.Convert;
import cn.hutool.core.lang.TypeReference;

import io.gitee.oneMiku.mikumvc.entity.BaseEntity;
import io.gitee.oneMiku.mikumvc.repository.BaseRepository;
import io.gitee.oneMiku.mikumvc.util.JpaUtil;
import io.gitee.oneMiku.mikumvc.util.Validator;

import jakarta.persistence.criteria.CriteriaBuilder;
import jakarta.persistence.criteria.CriteriaQuery;
import jakarta.persistence.criteria.Predicate;
import jakarta.persistence.criteria.Root;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.springframework.data.domain.Pageable;
import org.springframework.data.jpa.domain.Specification;

/**
 * <pre>
 * 用户权限控制控制层接口
 * </pre>
 *
 * @param <E>  实体类型
 * @param <R>  仓库类型
 * @param <ID> 实体id类型
 * @see BaseController
 */
public interface AuthController<E extends BaseEntity<ID>, R extends BaseRepository<E, ID>, ID extends Serializable> extends BaseController<E, R, ID> {
    
    /**
     * 功能描述: 所有需要进行限制操作的字段名称
     *
     * @return 所有需要进行限制操作的字段名称
     */
    default Set<String> getLimitFields() {
        // The default returns a new empty set on every call, so no field is restricted and
        // mutating the result has no lasting effect.
        return new HashSet<>();
    }
    
    
    /**
     * 功能描述: 用于权限模块根据用户角色类型的不同而对应不同的查询条件
     *
     * @param list            用于添加查询条件的 List 集合
     * @param root            Root
     * @param query           CriteriaQuery
     * @param criteriaBuilder CriteriaBuilder
     */
    default void beforeCreatePredicate(List<Predicate> list, Root<E> root, CriteriaQuery<?> query, CriteriaBuilder criteriaBuilder) {
    }
    
    /**
     * 功能描述: 将限制字段置空
     *
     * @param entity 用于置空的实体对象
     * @return 置空后的实体
     */
    default E limitFields(E entity) {
        // Each name is treated as a bean property name. The entity is mutated in place and the
        // same instance is returned.
        getLimitFields().forEach(field -> BeanUtil.setProperty(entity, field, null));
        return entity;
    }
    
    /**
     * 功能描述: 根据 map里的参数构建通用的 Specification 对象,同时追加 beforeCreatePredicate 方法的条件和 flag 为 true 的条件
     *
     * @param param 前端参数
     * @return Specification
     */
    default Specification<E> buildSpecification(Map<?, ?> param) {
        // Predicates from beforeCreatePredicate are collected each time the query is built, not
        // when this method runs. With an empty list, and() of no predicates matches every row.
        Specification<E> beforeSpecification = (Specification<E> & Serializable) (root, query, criteriaBuilder) -> {
            List<Predicate> list = new ArrayList<>();
            beforeCreatePredicate(list, root, query, criteriaBuilder);
            // 连接并查询
            return criteriaBuilder.and(list.toArray(new Predicate[0]));
        };
        // A null or unconvertible param falls back to the empty map passed as the default.
        Specification<E> specification =
                JpaUtil.buildSpecification(getEntityClass(), Convert.convert(new TypeReference<Map<String, String>>() {
                }, param, new HashMap<>()), getLimitFields());
        // Only rows whose flag is true are visible. This, the permission conditions and the
        // parameter conditions are all joined with AND.
        Specification<E> flagSpecification = (Specification<E> & Serializable) (root, query, criteriaBuilder) -> criteriaBuilder.equal(root.get("flag"), true);
        return flagSpecification.and(beforeSpecification).and(specification);
    }
    
    /**
     * 功能描述: 根据 id列表查询实体对象并判权
     *
     * @param idList id 列表
     * @return 实体列表，按 id 列表的顺序排列，同时做了权限验证
     */
    default List<E> permissionValidateAndFind(List<ID> idList) {
        // Uses no request parameters, so only the flag condition, the permission conditions and
        // the id IN filter apply. It is unpaged, so every match is loaded.
        List<E> entityList = getRepository().findAll(buildSpecification(new HashMap<>()).and((Specification<E> & Serializable) (root, query, criteriaBuilder) -> root.get("id").in(idList)), Pageable.unpaged()).getContent();
        List<ID> entityIdList = entityList.stream().map(E::getId).toList();
        // Any requested id that was not returned (missing, flag false, or excluded by permission)
        // is reported with its position in idList.
        for (int i = 0; i < idList.size(); i++) {
            Validator.rowError(!entityIdList.contains(idList.get(i)), "无权访问此数据", i);
        }
        // Reorders the result to follow idList. With duplicate ids, indexOf uses the first
        // occurrence and each entity appears once, so the result can be shorter than idList.
        return entityList.stream().sorted(Comparator.comparingInt((E entity) -> idList.indexOf(entity.getId()))).toList();
    }
    
}
