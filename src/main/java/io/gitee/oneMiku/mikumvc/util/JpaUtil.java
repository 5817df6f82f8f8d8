/*
 * Turns a flat map of request parameters into JPA criteria predicates for an entity class.
 * buildPredicateList walks the entity's bean properties. A scalar property is matched against the
 * parameter named after it and against that name with each operator suffix. An association or
 * collection property is left-joined and handled by a recursive call when some parameter starts
 * with the property name and a dot. buildSpecification ANDs the result and uses hasCollectionJoin
 * to make the query distinct when a collection was joined.
 */
package io.gitee.oneMiku.mikumvc.util;

import cn.hutool.core.bean.BeanUtil;
import cn.hutool.core.collection.CollUtil;
import cn.hutool.core.convert.Convert;
import cn.hutool.core.date.DateUtil;
import cn.hutool.core.map.MapUtil;
import cn.hutool.core.util.StrUtil;
import cn.hutool.json.JSONObject;

import io.gitee.oneMiku.mikumvc.entity.BaseEntity;

import jakarta.persistence.criteria.CriteriaBuilder;
import jakarta.persistence.criteria.From;
import jakarta.persistence.criteria.Join;
import jakarta.persistence.criteria.JoinType;
import jakarta.persistence.criteria.PluralJoin;
import jakarta.persistence.criteria.Predicate;
import jakarta.persistence.criteria.Root;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.stream.Collectors;

import org.springframework.data.jpa.domain.Specification;

/**
 * Jpa工具类
 */
public class JpaUtil {
    /**
     * 通过参数构建{@link Predicate}
     * <ul style="list-style-type: none;">
     *   <li>1.默认会使用的逻辑是{@link CriteriaBuilder#equal}
     *      <br>如果参数含有字段名，则使用该逻辑
     *      <br>如果参数以另外一个实体类字段名加'.'开头则会自动{@link Root#join}
     *    </li>
     *   <li>2.加上参数后缀可实现不同的逻辑：
     *      <ul>
     *        <li>-not（{@link CriteriaBuilder#notEqual}）</li>
     *        <li>-like（{@link CriteriaBuilder#like}），使用值构造出'%值%'格式进行模糊查询</li>
     *        <li>-leftLike（{@link CriteriaBuilder#like}），同-like比较模糊的方向是值在左边</li>
     *        <li>-rightLike（{@link CriteriaBuilder#like}），同-like比较模糊的方向是值在右边</li>
     *        <li>-notLike（{@link CriteriaBuilder#notLike}），使用值构造出'%值%'格式进行模糊查询</li>
     *        <li>-notLeftLike（{@link CriteriaBuilder#notLike}），同-like比较模糊的方向是值在左边</li>
     *        <li>-notRightLike（{@link CriteriaBuilder#notLike}），同-like比较模糊的方向是值在右边</li>
     *        <li>-greaterThan（{@link CriteriaBuilder#greaterThan}），值的格式可以时间或数字</li>
     *        <li>-lessThan（{@link CriteriaBuilder#lessThan}），值的格式可以时间或数字</li>
     *        <li>-greaterThanOrEqual（{@link CriteriaBuilder#greaterThanOrEqualTo}），值的格式可以时间或数字</li>
     *        <li>-lessThanOrEqual（{@link CriteriaBuilder#lessThanOrEqualTo}），值的格式可以时间或数字</li>
     *        <li>-in（{@link CriteriaBuilder#in}），多个值用英文逗号','分隔</li>
     *        <li>-notIn（{@link CriteriaBuilder#not}也就是取反），多个值用英文逗号','分隔</li>
     *        <li>-isNull("true"为{@link CriteriaBuilder#isNull}，反之为{@link CriteriaBuilder#isNotNull}）
     *      </ul>
     *    </li>
     *   <li>3.某个字段自动忽略，需要在<code>ignoreFields</code>加上字段名。
     *   <br><code>ignoreFields</code>的字段名格式为一级字段名（例如authorInfo）或二级字段名（例如authorInfo.name）</li>
     * </ul>
     *
     * @param root           {@link Root 实体Root}
     * @param criteriaBuilder {@link CriteriaBuilder 构造者}
     * @param entityClass    实体类
     * @param param          请求参数
     * @param ignoreFields   被忽略的字段
     * @return 解析生成的predicate列表
     */
    public static List<Predicate> buildPredicateList(From<?, ?> root, CriteriaBuilder criteriaBuilder,
                                                     Class<?> entityClass, Map<String, String> param, Collection<String> ignoreFields) {
        List<Predicate> list = new ArrayList<>();
        Arrays.stream(BeanUtil.getPropertyDescriptors(entityClass)).forEach(descriptor -> {
            String key = descriptor.getName();
            // ignoreFields is matched against this level's property names; entries such as
            // author.name are passed on to the nested call with their prefix removed.
            if (CollUtil.contains(ignoreFields, key)) {
                return;
            }
            Class<?> type = descriptor.getPropertyType();
            boolean isEntity = BaseEntity.class.isAssignableFrom(type);
            boolean isCollection = Collection.class.isAssignableFrom(type);
            if (isEntity || isCollection) {
                // A join is added only when some parameter targets a field of this property, so
                // associations nobody filters on are not joined.
                if (param.keySet().stream().anyMatch(x -> StrUtil.startWith(x, key + "."))) {
                    Join<Object, Object> join = root.join(key, JoinType.LEFT);
                    Class<?> joinEntityClass;
                    if (isEntity) {
                        // The target class is not read from the declared type; an instance is
                        // bound from JSON holding an empty object for this property, and the
                        // runtime class of the bound value is taken.
                        joinEntityClass = BeanUtil.getProperty(new JSONObject("{" + key + ":{}}").toBean(entityClass), key).getClass();
                    } else {
                        // For collections the JSON holds a list with one empty object, so the
                        // element class can be read from its first entry; the ON clause then keeps
                        // only joined rows whose flag is true.
                        joinEntityClass = ((Collection<?>) BeanUtil.getProperty(new JSONObject("{" + key + ":[{}]}").toBean(entityClass), key)).iterator().next().getClass();
                        join = join.on(criteriaBuilder.equal(join.get("flag"), true));
                    }
                    // Only BaseEntity targets are recursed into; for any other class, handling of
                    // this property ends here.
                    if (!BaseEntity.class.isAssignableFrom(joinEntityClass)) {
                        return;
                    }
                    // Parameters are re-keyed for the joined entity: author.name-like=Li becomes
                    // name-like=Li, so the recursive call applies the same rules one level down
                    // and its predicates join this list.
                    Map<String, String> entityParam = param.entrySet().stream()
                            .filter(x -> StrUtil.startWith(x.getKey(), key + "."))
                            .map(x -> MapUtil.<String, String>builder(StrUtil.removePrefix(x.getKey(), key + "."), x.getValue()).build())
                            .collect(HashMap::new, Map::putAll, Map::putAll);
                    List<String> entityIgnoreFields = ignoreFields.stream()
                            .filter(x -> StrUtil.startWith(x, key + "."))
                            .map(x -> StrUtil.removePrefix(x, key + "."))
                            .collect(Collectors.toList());
                    list.addAll(buildPredicateList(join, criteriaBuilder, joinEntityClass, entityParam, entityIgnoreFields));
                }
            } else {
                // 等于
                Optional.ofNullable(param.get(key)).ifPresent(x ->
                        list.add(criteriaBuilder.equal(root.get(key), Convert.convert(type, x))));
                // 不等于
                Optional.ofNullable(param.get(key + "-not")).ifPresent(x ->
                        list.add(criteriaBuilder.notEqual(root.get(key), Convert.convert(type, x))));
                // 左右模糊
                Optional.ofNullable(param.get(key + "-like")).ifPresent(x -> {
                    // Every suffix is checked independently, so several operators on one property
                    // each add a predicate and all are ANDed later; like variants apply only to
                    // String properties and add nothing for other types.
                    if (String.class.isAssignableFrom(type)) {
                        // name-like=Li gives the pattern %Li%; the value is inserted as is, so %
                        // or _ inside it act as wildcards.
                        list.add(criteriaBuilder.like(root.get(key), "%" + x + "%"));
                    }
                });
                // 左模糊
                Optional.ofNullable(param.get(key + "-leftLike")).ifPresent(x -> {
                    if (String.class.isAssignableFrom(type)) {
                        // The value stays on the left: abc gives abc%, matching values that start
                        // with abc.
                        list.add(criteriaBuilder.like(root.get(key), x + "%"));
                    }
                });
                // 右模糊
                Optional.ofNullable(param.get(key + "-rightLike")).ifPresent(x -> {
                    if (String.class.isAssignableFrom(type)) {
                        // abc gives %abc, matching values that end with abc.
                        list.add(criteriaBuilder.like(root.get(key), "%" + x));
                    }
                });
                // 左右模糊不等于
                Optional.ofNullable(param.get(key + "-notLike")).ifPresent(x -> {
                    if (String.class.isAssignableFrom(type)) {
                        list.add(criteriaBuilder.notLike(root.get(key), "%" + x + "%"));
                    }
                });
                // 左模糊不等于
                Optional.ofNullable(param.get(key + "-notLeftLike")).ifPresent(x -> {
                    if (String.class.isAssignableFrom(type)) {
                        list.add(criteriaBuilder.notLike(root.get(key), x + "%"));
                    }
                });
                // 右模糊不等于
                Optional.ofNullable(param.get(key + "-notRightLike")).ifPresent(x -> {
                    if (String.class.isAssignableFrom(type)) {
                        list.add(criteriaBuilder.notLike(root.get(key), "%" + x));
                    }
                });
                // 大于
                Optional.ofNullable(param.get(key + "-greaterThan")).ifPresent(x -> {
                    // Comparisons support java.util.Date properties, parsed with DateUtil.parse,
                    // and Number properties; for any other type they add no predicate.
                    if (Date.class.isAssignableFrom(type)) {
                        list.add(criteriaBuilder.greaterThan(root.get(key), DateUtil.parse(x)));
                    } else if (Number.class.isAssignableFrom(type)) {
                        // gt, lt, ge and le are the numeric forms of the comparisons and take the
                        // value converted by Convert.toNumber.
                        list.add(criteriaBuilder.gt(root.get(key), Convert.toNumber(x)));
                    }
                });
                // 小于
                Optional.ofNullable(param.get(key + "-lessThan")).ifPresent(x -> {
                    if (Date.class.isAssignableFrom(type)) {
                        list.add(criteriaBuilder.lessThan(root.get(key), DateUtil.parse(x)));
                    } else if (Number.class.isAssignableFrom(type)) {
                        list.add(criteriaBuilder.lt(root.get(key), Convert.toNumber(x)));
                    }
                });
                // 大于等于
                Optional.ofNullable(param.get(key + "-greaterThanOrEqual")).ifPresent(x -> {
                    if (Date.class.isAssignableFrom(type)) {
                        list.add(criteriaBuilder.greaterThanOrEqualTo(root.get(key), DateUtil.parse(x)));
                    } else if (Number.class.isAssignableFrom(type)) {
                        list.add(criteriaBuilder.ge(root.get(key), Convert.toNumber(x)));
                    }
                });
                // 小于等于
                Optional.ofNullable(param.get(key + "-lessThanOrEqual")).ifPresent(x -> {
                    if (Date.class.isAssignableFrom(type)) {
                        list.add(criteriaBuilder.lessThanOrEqualTo(root.get(key), DateUtil.parse(x)));
                    } else if (Number.class.isAssignableFrom(type)) {
                        list.add(criteriaBuilder.le(root.get(key), Convert.toNumber(x)));
                    }
                });
                // 包含
                Optional.ofNullable(param.get(key + "-in")).ifPresent(x ->
                        list.add(root.get(key).in(Arrays.stream(x.split(",")).map(
                                s -> Convert.convert(type, s)).collect(Collectors.toList()))));
                // 不包含
                Optional.ofNullable(param.get(key + "-notIn")).ifPresent(x ->
                        list.add(criteriaBuilder.not(root.get(key).in(Arrays.stream(x.split(",")).map(
                                s -> Convert.convert(type, s)).collect(Collectors.toList())))));
                // 为空
                Optional.ofNullable(param.get(key + "-isNull")).ifPresent(x -> {
                    // The -in and -notIn parameters split on commas and convert each piece to the
                    // property type (id-in=1,2,3 on a Long id gives 1L, 2L, 3L). Here the value
                    // only chooses the check: "true" gives IS NULL, and a value converting to
                    // false gives IS NOT NULL.
                    if (Convert.toBool(x)) {
                        list.add(root.get(key).isNull());
                    } else {
                        list.add(root.get(key).isNotNull());
                    }
                });
            }
        });
        // The list is empty when no parameter matches; buildSpecification combines whatever it
        // holds with AND.
        return list;
    }

    /**
     * {@link #buildPredicateList}
     *
     * @param entityClass  实体类
     * @param param        请求参数
     * @param ignoreFields 忽略字段
     * @return 规范
     */
    public static <T> Specification<T> buildSpecification(Class<T> entityClass, Map<String, String> param, Collection<String> ignoreFields) {
        // The intersection cast makes the lambda serializable as well as a Specification.
        return (Specification<T> & Serializable) (root, query, criteriaBuilder) -> {
            // Predicates must be built before the distinct check, because building them is what
            // creates the joins that hasCollectionJoin inspects; with no predicates, and() is an
            // always-true conjunction, so all rows match.
            Predicate predicate = criteriaBuilder.and(buildPredicateList(root, criteriaBuilder, entityClass, param, ignoreFields).toArray(new Predicate[]{}));
            if (hasCollectionJoin(root)) {
                // A one-to-many join returns the root row once per matching child, and distinct
                // collapses these duplicates to one row per entity.
                query.distinct(true);
            }
            return predicate;
        };
    }

    /**
     * 是否关联了集合（含多级关联），关联集合时同一实体会重复出现，查询需去重
     *
     * @param from 实体Root或关联
     * @return 是否关联了集合
     */
    private static boolean hasCollectionJoin(From<?, ?> from) {
        // Recurses through joins of joins, so a collection joined two levels deep, such as
        // author.books, still makes the query distinct.
        return from.getJoins().stream().anyMatch(join -> join instanceof PluralJoin || hasCollectionJoin(join));
    }
}
