/*
 * Provides the shared read endpoints: a filtered, sorted and paged list, and a single-record
 * lookup built on top of it. findPage fills in default paging, caps the page size unless a get-all
 * request is allowed, and builds sort orders. It merges request parameters with entity properties
 * into one map for buildSpecification, then copies and field-limits each result before rebuilding
 * the page. The getAllEnable, maxPageSize and defaultSort hooks can be overridden per controller.
 */
package io.gitee.oneMiku.mikumvc.controller;

import cn.hutool.core.bean.BeanUtil;
import cn.hutool.core.collection.CollUtil;
import cn.hutool.core.convert.Convert;
import cn.hutool.core.lang.TypeReference;
import cn.hutool.extra.servlet.JakartaServletUtil;

import io.gitee.oneMiku.mikumvc.entity.BaseEntity;
import io.gitee.oneMiku.mikumvc.repository.BaseRepository;
import io.swagger.v3.oas.annotations.Operation;
import io.swagger.v3.oas.annotations.Parameter;

import jakarta.servlet.http.HttpServletRequest;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.stream.Collectors;

import org.springframework.data.domain.Page;
import org.springframework.data.domain.PageImpl;
import org.springframework.data.domain.PageRequest;
import org.springframework.data.domain.Pageable;
import org.springframework.data.domain.Sort;
import org.springframework.objenesis.instantiator.util.ClassUtils;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;

/**
 * 通用查询层
 */
public interface ReadController<E extends BaseEntity<ID>, R extends BaseRepository<E, ID>, ID extends Serializable>
        extends AuthController<E, R, ID> {
    /**
     * 是否允许获取超大数据量的数据,为避免性能消耗过大，请谨慎使用！
     */
    default boolean getAllEnable() {
        // Off by default, so the _isGetAll parameter has no effect unless an implementation
        // overrides this.
        return false;
    }

    /**
     * 查询的最大允许显示的条数
     */
    default int maxPageSize() {
        // Requested page sizes above this are cut down to it in findPage when get-all is not in
        // effect.
        return 100;
    }

    /**
     * 字段默认排序方式
     */
    default Sort.Order defaultSort() {
        // Used whenever either sort array is missing, giving newest-id-first order.
        return new Sort.Order(Sort.Direction.DESC, "id");
    }

    /**
     * @param entity            实体条件
     * @param _pageNumber       页码
     * @param _pageSize         单页大小
     * @param _orderProperties  排序字段
     * @param _orderDirections  排序方式
     * @param _isGetAll         是否获取全部
     * @param request           浏览器请求
     * @return 查询到的分页数据
     */
    @GetMapping
    @Operation(summary = "基础查询-分页查询", description = "查询实体或视图的分页数据")
    default Page<E> findPage(E entity,
                             @Parameter(description = "页数") Integer _pageNumber,
                             @Parameter(description = "单页大小") Integer _pageSize,
                             @Parameter(description = "排序字段，多个字段使用逗号分隔，个数必须和排序方式个数相等") String[] _orderProperties,
                             @Parameter(description = "排序方式，asc升序，desc降序，多个排序方式使用逗号分隔") Sort.Direction[] _orderDirections,
                             @Parameter(description = "是否获取全部，为避免性能消耗过大，请谨慎使用！") Boolean _isGetAll,
                             HttpServletRequest request) {
        // Missing paging values become page 0 with 10 rows.
        _pageNumber = _pageNumber == null ? 0 : _pageNumber;
        _pageSize = _pageSize == null ? 10 : _pageSize;
        _isGetAll = _isGetAll != null && _isGetAll;
        // 判断是否可以使用getAll - 获取全部
        final boolean getAllEnable = getAllEnable() && _isGetAll;
        List<Sort.Order> orders = new ArrayList<>();
        // For example, a request for 500 rows becomes 100 with the default limit.
        if (!getAllEnable && _pageSize > maxPageSize()) {
            _pageSize = maxPageSize();
        }
        if (Objects.isNull(_orderProperties) || Objects.isNull(_orderDirections)) {
            // 设置默认排序
            orders.add(defaultSort());
        } else {
            // Properties and directions are paired by position up to the shorter array. Two
            // properties with one direction yield only the first order.
            for (int i = 0; i < _orderProperties.length && i < _orderDirections.length; i++) {
                orders.add(new Sort.Order(_orderDirections[i], _orderProperties[i]));
            }
        }
        // 请求参数 + 实体参数
        Map<String, String> entityParam = Convert.convert(new TypeReference<Map<String, String>>() {
        }, BeanUtil.beanToMap(entity));

        Page<E> page = getRepository().findAll(buildSpecification(
                Optional.ofNullable(request)
                        .map(JakartaServletUtil::getParamMap)
                        .map(x -> {
                            // Entity properties are added after the request parameters, so for the
                            // same key the entity value replaces the request value.
                            x.putAll(entityParam);
                            return x;
                        }).orElse(entityParam)
        ), getAllEnable ? Pageable.unpaged() : PageRequest.of(_pageNumber, _pageSize, Sort.by(orders)));
        // Results are copied into new instances of the entity class before limitFields runs on
        // each one.
        List<E> res = BeanUtil.copyToList(page.getContent(), getEntityClass()).stream()
                .map(this::limitFields).collect(Collectors.toList());
        // The page is rebuilt around the limited copies while keeping the repository's pageable
        // and total count.
        return new PageImpl<>(res, page.getPageable(), page.getTotalElements());
    }


    /**
     * 查询单个实体
     *
     * @param id      id
     * @param request 浏览器请求
     * @return 单个实体
     */
    @GetMapping(value = "/{id}")
    @Operation(summary = "基础查询-主键查询", description = "根据id查询单个")
    default E findOne(@Parameter(description = "查询实体id") @PathVariable ID id, HttpServletRequest request) {
        // The id is placed on a new instance so that it reaches findPage as an entity condition,
        // together with the request parameters.
        E entity = ClassUtils.newInstance(getEntityClass());
        entity.setId(id);
        Page<E> page = findPage(entity, 0, 1, null, null, null, request);
        // Returns null when nothing matches.
        return CollUtil.isEmpty(page.getContent()) ? null : page.getContent().get(0);
    }
}
