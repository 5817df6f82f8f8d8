package io.gitee.oneMiku.mikumvc.entity;

import java.util.Set;

/**
 * 文件实体
 * <p>
 * 如果该实体类的字段有属于文件名的字段则实现此接口，以便于导入导出等操作
 *
 */
public interface FileEntity {
    /**
     * 文件名字段列表
     * <p>
     * 实现此接口的必须实现此方法，返回属于文件名字段的字段列表，如果没有对应文件名字段可以返回空集合
     *
     * @return 文件名字段列表
     */
    Set<String> fileFieldNameList();
}
