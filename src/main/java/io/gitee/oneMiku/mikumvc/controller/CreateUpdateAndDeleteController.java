/*
 * Batch and single REST endpoints for creating, editing and deleting entities, built on
 * overridable hooks (validate, format, formatRules, getFieldEditTriggers, foreignKeyNullValue,
 * save, edit, delete). Create resolves referenced entities, then resets flag, id and create info,
 * formats and validates each row, saves all rows, fires every trigger and stores files. Edit
 * checks ids and loads the permitted stored rows aligned with the request order. It snapshots
 * those rows, resolves changed references and merges non-null request values into the stored rows,
 * then fires triggers only for changed fields. Per-row failures are reported through
 * Validator.rowError with the row's index, and the single-item endpoints wrap the batch ones in a
 * one-element list.
 */
package io.gitee.oneMiku.mikumvc.controller;

import cn.hutool.core.bean.BeanUtil;
import cn.hutool.core.bean.copier.CopyOptions;
import cn.hutool.core.util.StrUtil;

import io.gitee.oneMiku.mikumvc.entity.BaseEntity;
import io.gitee.oneMiku.mikumvc.repository.BaseRepository;
import io.gitee.oneMiku.mikumvc.util.RowException;
import io.gitee.oneMiku.mikumvc.util.Validator;
import io.swagger.v3.oas.annotations.Operation;
import io.swagger.v3.oas.annotations.Parameter;

import java.io.Serializable;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.function.BiConsumer;
import java.util.function.Function;
import java.util.stream.Collectors;

import org.springframework.transaction.annotation.Transactional;
import org.springframework.web.bind.annotation.DeleteMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.PutMapping;
import org.springframework.web.bind.annotation.RequestBody;

/**
 * <pre>
 * 增删改控制层接口,包括字段编辑触发器
 * </pre>
 *
 * @param <E>  实体类型
 * @param <R>  仓库类型
 * @param <ID> 实体id类型
 * @see FileController
 */
public interface CreateUpdateAndDeleteController<E extends BaseEntity<ID>, R extends BaseRepository<E, ID>, ID extends Serializable>
        extends FileController<E, R, ID> {
    
    /**
     * 功能描述: 业务验证方法
     *
     * @param entity 实体对象
     */
    default void validate(E entity) {
    }
    
    /**
     * 功能描述: 字段编辑触发器,这里主要使用于逻辑更复杂的场景
     * <p>格式为 key 为字段名，value 为动作</p>
     * <hr>
     * <p><b>注意注意注意</b></p>
     * <p>非相关业务条件时，不要进行复杂不必要的计算或IO操作，防止增删改三种操作进行不必要的触发操作</p>
     * <p><b>注意注意注意</b></p>
     * <hr>
     *
     * @return 消费函数的 Map，表示字段名和消费函数的映射关系
     */
    default Map<String, BiConsumer<E, E>> getFieldEditTriggers() {
        // An empty map means no trigger runs after create or edit.
        return new HashMap<>();
    }
    
    /**
     * 功能描述: 数据格式化方法，用于创建或编辑后的字段格式化，或创建或编辑前的格式化
     *
     * @param entity 实体对象
     */
    default void format(E entity) {
        // Both flags are false, so null-valued properties are kept and every property is visited.
        // A blank string becomes null. A matching format rule still receives the original map
        // value, for example "  " rather than null.
        BeanUtil.beanToMap(entity, false, false).forEach((key, value) -> {
            if (StrUtil.isBlankIfStr(value)) {
                BeanUtil.setProperty(entity, key, null);
            }
            // formatRules() is called again for each property, so it should build its map cheaply.
            // A rule's result overwrites the property, including the null written just above.
            Optional.ofNullable(formatRules().get(key)).ifPresent(function -> BeanUtil.setProperty(entity, key, function.apply(value)));
        });
    }
    
    /**
     * 功能描述: 格式化规则表，eg:password → 'pwd_' + MD5('pwd_' + '123456')
     *
     * @return 设置字段名及其有关格式化规则
     */
    default Map<String, Function<Object, Object>> formatRules() {
        return new HashMap<>();
    }
    
    /**
     * 功能描述: 不是每个表都会使用id为-1的字段作为外键为null，如果有些表不是使用这个值而对外键是null那么这个方法不能使用
     *
     * @return 外键为null时的id值
     */
    default Serializable foreignKeyNullValue() {
        // saveAll and editAll compare this sentinel with reference ids as strings, so an Integer
        // -1, a Long -1L or a String "-1" all match.
        return -1;
    }
    
    /**
     * 功能描述: 保存方法，这里是需要修改的时候可以使用，eg:公共级联删除
     *
     * @param entity 实体对象
     */
    default void save(E entity) {
        BaseRepository.clearNullForeignKey(entity, foreignKeyNullValue());
        // Flushing immediately makes database errors surface inside the caller's per-row try block
        // rather than at commit.
        getRepository().saveAndFlush(entity);
    }
    
    /**
     * 功能描述: 保存方法，这里是需要修改的时候可以使用，eg:公共级联删除
     *
     * @param entityList 实体列表
     */
    default void save(List<E> entityList) {
        for (int i = 0; i < entityList.size(); i++) {
            try {
                save(entityList.get(i));
            } catch (Exception e) {
                // The failing row's index is attached, so a batch error points at the element in
                // the request list.
                Validator.rowError(i, e);
            }
        }
    }
    
    /**
     * 功能描述: 编辑单个实体对象的内部保存方法
     *
     * @param entity 修改后的新的内存对象
     * @param data   在内存中查询出来的旧数据的内存对象
     */
    default void edit(E entity, E data) {
        // Here entity is the request body and data is the stored row. Non-null request values
        // overwrite data, and BaseEntity-typed fields are copied even when null so that a
        // reference cleared by editAll also clears the stored one.
        BaseRepository.clearNullForeignKey(entity, foreignKeyNullValue());
        BeanUtil.copyProperties(entity, data,
                CopyOptions.create().setPropertiesFilter((field, value) -> !Objects.isNull(value) || BaseEntity.class.isAssignableFrom(field.getType())));
        format(data);
        // The full copy back fills every field the request left null with the stored value before
        // validation and saving.
        BeanUtil.copyProperties(data, entity);
        validate(entity);
        getRepository().saveAndFlush(entity);
    }
    
    /**
     * 功能描述: 编辑列表实体对象的内部保存方法
     *
     * @param entityList 实体列表
     * @param dataList   数据列表
     */
    default void edit(List<E> entityList, List<E> dataList) {
        dataList.forEach(data -> {
            for (int i = 0; i < entityList.size(); i++) {
                // Rows are matched by id, not by position. The index i reported on failure is the
                // position in entityList.
                if (Objects.equals(data.getId(), entityList.get(i).getId())) {
                    try {
                        edit(entityList.get(i), data);
                    } catch (Exception e) {
                        Validator.rowError(i, e);
                    }
                    // Ids are unique (editAll rejects duplicates), so the first match is the only
                    // one.
                    break;
                }
            }
        });
    }
    
    /**
     * 功能描述: 删除内部实现 -> 逻辑删除，请重写这个方法达到物理删除，或者更改某些状态
     *
     * @param entityList 实体对象
     */
    default void delete(List<E> entityList) {
        // Receives only entities that already passed permissionValidateAndFind. What deletion does
        // is whatever the repository's deleteAll does, and overriding changes it.
        getRepository().deleteAll(entityList);
    }
    
    /**
     * 功能描述: 基础创建 - 新增逻辑，请在内部记录创建者和创建时间，此方法可以进行重载
     *
     * @param entityList 实体列表
     * @return 新增的实体对象，除去了特殊字段
     */
    @Transactional
    @PostMapping("/batch")
    @Operation(summary = "基础创建-批量创建", description = "批量创建实体")
    default List<E> saveAll(@RequestBody List<E> entityList) {
        Validator.keyParametersIsEmptyValidate(!entityList.isEmpty());
        // The last flag true drops null properties, so value is never null here. Each property
        // holding an entity reference with a real id is replaced by the stored instance. A
        // reference whose id is the sentinel is left as given.
        entityList.forEach(entity -> BeanUtil.beanToMap(entity, false, true).forEach((key, value) -> {
            if (BaseEntity.class.isAssignableFrom(value.getClass())) {
                Serializable id = ((BaseEntity<ID>) value).getId();
                if (!Objects.isNull(id) && !Objects.equals(String.valueOf(id), String.valueOf(foreignKeyNullValue()))) {
                    BaseEntity<ID> data = ENTITY_MANAGER.find((Class<? extends BaseEntity<ID>>) value.getClass(), id);
                    // The field name is reported when the referenced row is missing or has no
                    // flag.
                    Validator.paramError(Objects.isNull(data) || Objects.isNull(data.getFlag()), "目标对象不存在", key);
                    BeanUtil.setProperty(entity, key, data);
                }
            }
        }));
        for (int i = 0; i < entityList.size(); i++) {
            try {
                entityList.get(i).setFlag(true);
                // A null id makes every row a new record, even if the client sent an id.
                entityList.get(i).setId(null);
                BaseRepository.clearNullCreateInfoIfHas(entityList.get(i));
                format(entityList.get(i));
                validate(entityList.get(i));
            } catch (Exception e) {
                Validator.rowError(i, e);
            }
        }
        // Saving starts only after the loop has formatted and validated every row.
        save(entityList);
        for (int i = 0; i < entityList.size(); i++) {
            try {
                int finalI = i;
                // Old value is null on create, so every registered trigger fires for every row
                // regardless of which field it names.
                getFieldEditTriggers().forEach((field, consumer) -> consumer.accept(entityList.get(finalI), null));
            } catch (Exception e) {
                Validator.rowError(i, e);
            }
        }
        saveFile(entityList);
        // copyToList makes new instances, so limitFields nulls restricted fields on the response
        // copies, not on the entities just saved.
        return BeanUtil.copyToList(entityList, getEntityClass()).stream().map(this::limitFields).collect(Collectors.toList());
    }
    
    /**
     * 功能描述: 基础创建 - 创建单个
     *
     * @param entity 实体对象
     * @return 新增的实体对象，除去了特殊字段
     */
    @Transactional
    @PostMapping
    @Operation(summary = "基础创建-创建单个", description = "创建单个实体")
    default E saveOne(@RequestBody E entity) {
        try {
            // A row error from the batch becomes a plain error, using its cause if there is one,
            // otherwise its message.
            return saveAll(Collections.singletonList(entity)).get(0);
        } catch (RowException e) {
            if (e.getCause() != null) {
                Validator.error(e.getCause());
            } else {
                Validator.error(e.getMessage());
            }
            return null;
        }
    }
    
    
    /**
     * 功能描述: 基础编辑 - 只允许对有权限的数据进行编辑,修改信息，此方法可以进行重载
     *
     * @param entityList 实体列表
     * @return 修改的实体信息，除去了特殊字段
     */
    @Transactional
    @PutMapping("/batch")
    @Operation(summary = "基础编辑-批量编辑", description = "批量编辑实体")
    default List<E> editAll(@RequestBody List<E> entityList) {
        Validator.keyParametersIsEmptyValidate(!entityList.isEmpty());
        for (int i = 0; i < entityList.size(); i++) {
            entityList.get(i).setFlag(true);
            // Editing requires an id on every row. The reported index points at the offending row.
            Validator.rowError(entityList.get(i).getId() == null, "缺少实体主键", i);
            BaseRepository.clearNullCreateInfoIfHas(entityList.get(i));
        }
        List<ID> entityIdList = entityList.stream().map(E::getId).distinct().collect(Collectors.toList());
        // Example: ids [1, 2, 2] collapse to [1, 2], and 2 ≠ 3 reports "重复编辑". The uniqueness
        // check lets dataList be index-aligned with entityList.
        Validator.error(entityIdList.size() != entityList.size(), "重复编辑");
        // Results come back in entityIdList order, so dataList.get(i) is the stored row for
        // entityList.get(i).
        List<E> dataList = permissionValidateAndFind(entityIdList);
        // The snapshot is taken before edit mutates the stored rows, and the trigger comparison
        // below relies on it.
        List<E> oldDataList = BeanUtil.copyToList(dataList, getEntityClass());
        for (int i = 0; i < entityList.size(); i++) {
            int finalI = i;
            BeanUtil.beanToMap(entityList.get(i), false, true).forEach((key, value) -> {
                if (BaseEntity.class.isAssignableFrom(value.getClass())) {
                    BaseEntity<ID> data = (BaseEntity<ID>) BeanUtil.getProperty(dataList.get(finalI), key);
                    Serializable id = ((BaseEntity<ID>) value).getId();
                    // A null or unchanged reference id keeps the stored reference. Example: stored
                    // reference id 5 and request id -1 give data = null, so the field is cleared.
                    // Request id 7 loads row 7 instead.
                    if (!Objects.isNull(id) && !Objects.equals(id, Objects.isNull(data) ? null : data.getId())) {
                        if (Objects.equals(String.valueOf(foreignKeyNullValue()), String.valueOf(id))) {
                            data = null;
                        } else {
                            data = ENTITY_MANAGER.find((Class<? extends BaseEntity<ID>>) value.getClass(), id);
                            Validator.paramError(Objects.isNull(data) || Objects.isNull(data.getFlag()), "目标对象不存在", key);
                        }
                    }
                    BeanUtil.setProperty(entityList.get(finalI), key, data);
                }
            });
        }
        // Request rows are merged into the stored rows and saved one by one.
        edit(entityList, dataList);
        for (int i = 0; i < entityList.size(); i++) {
            try {
                int finalI = i;
                getFieldEditTriggers().forEach((field, consumer) -> {
                    // A trigger fires only when its field differs from the snapshot. For reference
                    // fields the comparison uses the entity's equals.
                    if (!Objects.equals(BeanUtil.getProperty(entityList.get(finalI), field), BeanUtil.getProperty(oldDataList.get(finalI), field))) {
                        consumer.accept(entityList.get(finalI), oldDataList.get(finalI));
                    }
                });
            } catch (Exception e) {
                Validator.rowError(i, e);
            }
        }
        saveFile(entityList);
        // These are copies for the response, with limit fields nulled just as on create.
        return BeanUtil.copyToList(entityList, getEntityClass()).stream().map(this::limitFields).collect(Collectors.toList());
    }
    
    /**
     * 功能描述: 基础编辑 - 编辑单个
     *
     * @param entity 实体对象
     * @param id     实体id
     * @return 修改的实体信息，除去了特殊字段
     */
    @Transactional
    @PutMapping("/{id}")
    @Operation(summary = "基础编辑-编辑单个", description = "编辑单个实体")
    default E editOne(@Parameter(description = "编辑实体id") @PathVariable ID id, @RequestBody E entity) {
        // The path id replaces any id in the body.
        entity.setId(id);
        try {
            return editAll(Collections.singletonList(entity)).get(0);
        } catch (RowException e) {
            if (e.getCause() != null) {
                Validator.error(e.getCause());
            } else {
                Validator.error(e.getMessage());
            }
            return null;
        }
    }
    
    /**
     * 功能描述: 基础删除 - 只能删除有权限的数据,批量删除，此方法可以进行重载
     *
     * @param idList 要删除的id列表
     */
    @Transactional
    @DeleteMapping("/batch")
    @Operation(summary = "基础删除-批量删除", description = "批量逻辑删除实体")
    default void deleteAll(@Parameter(description = "删除实体id，多个id使用逗号分隔") @RequestBody List<ID> idList) {
        Validator.keyParametersIsEmptyValidate(!idList.isEmpty());
        // Ids outside the caller's permission scope fail row by row before anything is deleted.
        delete(permissionValidateAndFind(idList));
    }
    
    /**
     * 功能描述: 基础删除 - 删除单个
     *
     * @param id 实体id
     */
    @Transactional
    @PostMapping("/{id}")
    @Operation(summary = "基础删除-删除单个", description = "逻辑删除单个实体")
    default void deleteOne(@Parameter(description = "删除实体id") @PathVariable ID id) {
        try {
            deleteAll(Collections.singletonList(id));
        } catch (RowException e) {
            // Unlike saveOne and editOne, the RowException itself is passed on rather than its
            // cause or message.
            Validator.error(e);
        }
    }
}
