/*
 * Offers aggregate endpoints that take a list of condition maps and return one result per map, in
 * the same order. Each map is turned into a query by buildSpecification. count asks the repository
 * for a count, while sum loads every matching entity and adds up the requested fields in memory.
 */
package io.gitee.oneMiku.mikumvc.controller;

import cn.hutool.core.collection.CollUtil;

import io.gitee.oneMiku.mikumvc.entity.BaseEntity;
import io.gitee.oneMiku.mikumvc.repository.BaseRepository;
import io.swagger.v3.oas.annotations.Operation;
import io.swagger.v3.oas.annotations.Parameter;

import java.io.Serializable;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.stream.Collectors;

import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestParam;

/**
 * 统计层
 */
public interface StatisticalController<E extends BaseEntity<ID>, R extends BaseRepository<E, ID>, ID extends Serializable>
        extends AuthController<E, R, ID> {
    /**
     * 统计符合条件的数据总数
     *
     * @param paramList 参数列表
     * @return 数据总数列表
     */
    @PostMapping("/count")
    @Operation(summary = "基础统计-统计总数", description = "统计对应查询条件的数据总数")
    default List<Long> count(@RequestBody List<Map<String, String>> paramList) {
        // A single POST can ask for several counts. An empty list returns an empty list.
        return paramList.stream()
                .map(param -> getRepository().count(buildSpecification(param)))
                .collect(Collectors.toList());
    }

    /**
     * 对符合条件的数据进行求和
     *
     * @param fieldList 字段列表
     * @param paramList 参数列表
     * @return 求和结果
     */
    @PostMapping("/sum")
    @Operation(summary = "基础统计-统计值和", description = "计算对应查询条件的数据之和")
    default List<Map<String, Double>> sum(@Parameter(description = "求和字段，多个字段使用逗号分隔") @RequestParam List<String> fieldList, @RequestBody List<Map<String, String>> paramList) {
        return paramList.stream()
                .map(param -> {
                    // Every matching row is loaded with no paging, so the cost grows with the
                    // number of matches.
                    List<E> list = getRepository().findAll(buildSpecification(param));
                    Map<String, Double> res = new HashMap<>();
                    // Field values are read as Double and null values are skipped. A field with no
                    // matches or only nulls sums to 0.0.
                    fieldList.forEach(field -> res.put(field, CollUtil.getFieldValues(list, field, Double.class).stream()
                            .filter(Objects::nonNull).mapToDouble(Double::doubleValue).sum()));
                    return res;
                }).collect(Collectors.toList());
    }

}
