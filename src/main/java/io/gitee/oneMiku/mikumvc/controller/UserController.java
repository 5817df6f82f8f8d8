package io.gitee.oneMiku.mikumvc.controller;

import io.gitee.oneMiku.mikumvc.entity.BaseEntity;
import io.gitee.oneMiku.mikumvc.repository.BaseRepository;

import jakarta.persistence.criteria.CriteriaBuilder;
import jakarta.persistence.criteria.CriteriaQuery;
import jakarta.persistence.criteria.Predicate;
import jakarta.persistence.criteria.Root;

import java.io.Serializable;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.BiConsumer;

/**
 * 用户接口
 */
public abstract class UserController<E extends BaseEntity<ID>, R extends BaseRepository<E, ID>, ID extends Serializable> extends AllServiceController<E, R, ID> {

    /**
     * 判断当前是否是高级使用者
     *
     * @return 是否是高级使用者
     */
    public abstract boolean isAdmin();

    /**
     * 保存实体信息-用户
     *
     * @param entity 实体类型
     */
    public void userSave(E entity) {
        // By default the user variant behaves like the plain parent save. Override it to restrict
        // non-admins.
        super.save(entity);
    }

    /**
     * 保存实体信息-高级模式
     *
     * @param entity 实体类型
     */
    public void adminSave(E entity) {
        super.save(entity);
    }

    /**
     * 保存实体信息
     *
     * @param entity 实体类型
     */
    @Override
    public void save(E entity) {
        // Exactly one of the two variants runs per call, chosen by isAdmin at that moment.
        if (isAdmin()) {
            adminSave(entity);
        } else {
            userSave(entity);
        }
    }


    /**
     * 保存实体信息-用户
     *
     * @param entityList 实体类型
     */
    public void userSave(List<E> entityList) {
        super.save(entityList);
    }

    /**
     * 保存实体信息-高级模式
     *
     * @param entityList 实体类型
     */
    public void adminSave(List<E> entityList) {
        super.save(entityList);
    }

    /**
     * 保存实体信息
     *
     * @param entityList 实体类型
     */
    @Override
    public void save(List<E> entityList) {
        if (isAdmin()) {
            adminSave(entityList);
        } else {
            userSave(entityList);
        }
    }

    /**
     * 可修改字段编辑-用户
     *
     * @param entity 数据库实体
     * @param data   数据实体
     */
    public void userEdit(E entity, E data) {
        super.edit(entity, data);
    }


    /**
     * 可修改字段编辑-高级模式
     *
     * @param entity 数据库实体
     * @param data   数据实体
     */
    public void adminEdit(E entity, E data) {
        super.edit(entity, data);
    }


    /**
     * 可修改字段编辑
     *
     * @param entity 数据库实体
     * @param data   数据实体
     */
    @Override
    public void edit(E entity, E data) {
        if (isAdmin()) {
            adminEdit(entity, data);
        } else {
            userEdit(entity, data);
        }
    }

    /**
     * 可修改字段编辑-用户
     *
     * @param entityList 实体列表
     * @param dataList   更新列表
     */
    public void userEdit(List<E> entityList, List<E> dataList) {
        super.edit(entityList, dataList);
    }

    /**
     * 可修改字段编辑-高级模式
     *
     * @param entityList 实体列表
     * @param dataList   更新列表
     */
    public void adminEdit(List<E> entityList, List<E> dataList) {
        super.edit(entityList, dataList);
    }


    /**
     * 可修改字段编辑
     *
     * @param entityList 实体列表
     * @param dataList   更新列表
     */
    @Override
    public void edit(List<E> entityList, List<E> dataList) {
        if (isAdmin()) {
            adminEdit(entityList, dataList);
        } else {
            userEdit(entityList, dataList);
        }
    }


    /**
     * 创建 Predicate前调用-用户
     *
     * @param list            添加 predicate
     * @param root            root
     * @param query           query
     * @param criteriaBuilder criteriaBuilder
     */
    public void userBeforeCreatePredicate(List<Predicate> list,
                                          Root<E> root,
                                          CriteriaQuery<?> query,
                                          CriteriaBuilder criteriaBuilder) {
    }

    /**
     * 创建 Predicate前调用-高级模式
     *
     * @param list            添加 predicate
     * @param root            root
     * @param query           query
     * @param criteriaBuilder criteriaBuilder
     */
    @SuppressWarnings("EmptyMethod")
    public void adminBeforeCreatePredicate(List<Predicate> list,
                                           Root<E> root,
                                           CriteriaQuery<?> query,
                                           CriteriaBuilder criteriaBuilder) {
    }

    /**
     * 创建 Predicate前调用
     *
     * @param list            添加 predicate
     * @param root            root
     * @param query           query
     * @param criteriaBuilder criteriaBuilder
     */
    @Override
    public void beforeCreatePredicate(List<Predicate> list,
                                      Root<E> root,
                                      CriteriaQuery<?> query,
                                      CriteriaBuilder criteriaBuilder) {
        // Admin predicates always apply. Non-admins additionally get user predicates, so user
        // rules narrow the admin rules instead of replacing them.
        adminBeforeCreatePredicate(list, root, query, criteriaBuilder);
        if (!isAdmin()) {
            userBeforeCreatePredicate(list, root, query, criteriaBuilder);
        }
    }

    /**
     * 是否允许获取超大数据量的数据,为避免性能消耗过大，请谨慎使用！-用户
     *
     * @return 是否允许获取超大数据量的数据
     */
    public boolean userGetAllEnable() {
        // Both getAll variants default to the parent's value, which is off.
        return super.getAllEnable();
    }

    /**
     * 是否允许获取超大数据量的数据,为避免性能消耗过大，请谨慎使用！-高级模式
     *
     * @return 是否允许获取超大数据量的数据
     */
    public boolean adminGetAllEnable() {
        return super.getAllEnable();
    }

    /**
     * 是否允许获取超大数据量的数据,为避免性能消耗过大，请谨慎使用！
     *
     * @return 是否允许获取超大数据量的数据
     */
    @Override
    public boolean getAllEnable() {
        // The admin and user values are alternatives, not combined.
        if (isAdmin()) {
            return adminGetAllEnable();
        }
        return userGetAllEnable();
    }

    /**
     * 数据验证-用户
     *
     * @param entity 实体对象
     */
    public void userValidate(E entity) {
    }

    /**
     * 数据验证-高级模式
     *
     * @param entity 实体对象
     */
    @SuppressWarnings("EmptyMethod")
    public void adminValidate(E entity) {
    }

    /**
     * 数据验证
     *
     * @param entity 实体对象
     */
    @Override
    public void validate(E entity) {
        // Admin validation always runs. User validation is added for non-admins only.
        adminValidate(entity);
        if (!isAdmin()) {
            userValidate(entity);
        }
    }

    /**
     * 查询的最大允许显示的条数-用户
     *
     * @return 查询的最大允许显示的条数
     */
    public int userMaxPageSize() {
        return super.maxPageSize();
    }

    /**
     * 查询的最大允许显示的条数-高级模式
     *
     * @return 查询的最大允许显示的条数
     */
    public int adminMaxPageSize() {
        return super.maxPageSize();
    }

    /**
     * 查询的最大允许显示的条数
     *
     * @return 查询的最大允许显示的条数
     */
    @Override
    public int maxPageSize() {
        // Either limit replaces the other. The user limit does not narrow the admin one.
        if (isAdmin()) {
            return adminMaxPageSize();
        }
        return userMaxPageSize();
    }

    /**
     * 对返回的字段进行限制 用于屏蔽或限制前端获取某些字段信息-用户
     *
     * @return 不允许返回的字段信息
     */
    public Set<String> userGetLimitFields() {
        return super.getLimitFields();
    }

    /**
     * 对返回的字段进行限制 用于屏蔽或限制前端获取某些字段信息-高级模式
     *
     * @return 不允许返回的字段信息
     */
    public Set<String> adminGetLimitFields() {
        return super.getLimitFields();
    }

    /**
     * 对返回的字段进行限制 用于屏蔽或限制前端获取某些字段信息
     *
     * @return 不允许返回的字段信息
     */
    @Override
    public Set<String> getLimitFields() {
        // The set returned by adminGetLimitFields is extended in place, so it must be mutable.
        // Non-admins are hidden the union of both sets.
        Set<String> limitFields = adminGetLimitFields();
        if (!isAdmin()) {
            limitFields.addAll(userGetLimitFields());
        }
        return limitFields;
    }

    /**
     * 监听字段编辑-用户
     */
    public Map<String, BiConsumer<E, E>> userGetFieldEditTriggers() {
        return super.getFieldEditTriggers();
    }

    /**
     * 监听字段编辑-高级模式
     */
    public Map<String, BiConsumer<E, E>> adminGetFieldEditTriggers() {
        return super.getFieldEditTriggers();
    }

    /**
     * 监听字段编辑
     */
    @Override
    public Map<String, BiConsumer<E, E>> getFieldEditTriggers() {
        // The admin map is extended in place, so it must be mutable. For non-admins a user trigger
        // replaces an admin trigger on the same field name.
        Map<String, BiConsumer<E, E>> fieldEditTriggers = adminGetFieldEditTriggers();
        if (!isAdmin()){
            fieldEditTriggers.putAll(userGetFieldEditTriggers());
        }
        return fieldEditTriggers;
    }
}
