package io.gitee.oneMiku.mikumvc.controller;

import cn.hutool.core.bean.BeanUtil;
import cn.hutool.core.convert.Convert;
import cn.hutool.core.io.FileUtil;
import cn.hutool.core.io.IoUtil;
import cn.hutool.core.util.ReUtil;
import cn.hutool.core.util.StrUtil;
import cn.hutool.extra.servlet.JakartaServletUtil;

import io.gitee.oneMiku.mikumvc.entity.BaseEntity;
import io.gitee.oneMiku.mikumvc.util.Validator;
import io.swagger.v3.oas.annotations.Operation;
import io.swagger.v3.oas.annotations.Parameter;

import jakarta.servlet.http.HttpServletResponse;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.Serializable;
import java.util.Map;
import java.util.Optional;
import java.util.regex.Matcher;

import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.RequestParam;

/**
 * <pre>
 * 导出模板控制层接口。
 * </pre>
 *
 * @param <E>  实体类型
 * @param <ID> 实体id类型
 */
public interface ExportTemplateController<E extends BaseEntity<ID>, ID extends Serializable> {
    
    /**
     * 功能描述: 实体对象的类型
     *
     * @return 实体类型
     */
    Class<E> getEntityClass();
    
    /**
     * 功能描述: 根据id获取实体对象
     *
     * @param id 实体id
     * @return 实体对象
     */
    E findOne(ID id);
    
    
    /**
     * 功能描述: 获取模板路径，默认为项目的template目录下
     *
     * @return 模板路径
     */
    default File getTemplatePath() {
        // Resolves to a "template" folder under the project path.
        return FileUtil.file(FileController.getProjectPath(), "template");
    }
    
    
    /**
     * 功能描述: 格式化模板$参数
     *
     * @param entity 实体
     * @param type   类型，用于针对一个表进行不同的状态，如流水单有领用入库后还有转库之流
     * @return Map 格式化模板需要的的参数
     */
    default Map<String, Object> formatExportEntity(E entity, Integer type) {
        return BeanUtil.beanToMap(entity);
    }
    
    /**
     * 功能描述: 验证
     *
     * @param entity 实体对象
     * @param type   类型
     */
    default void validate(E entity, Integer type) {
    }
    
    
    /**
     * 功能描述: 最后的加载方式，主要用于重写一些默认的响应格式
     *
     * @param inputStream 输入流
     * @param response    响应
     */
    default void lastLoad(ByteArrayInputStream inputStream, HttpServletResponse response) {
        JakartaServletUtil.write(response, inputStream);
    }
    
    /**
     * 功能描述: 导出，读取模板文件并将其中的 $字段名 替换为实体对应的值
     *
     * @param id       单据ID
     * @param type     类型，用于针对一个表进行不同的状态，如流水单有领用入库后还有转库之流
     * @param response HttpServletResponse
     */
    @GetMapping("/export/{type}")
    @Operation(description = "基础导出")
    default void export(@Parameter(description = "填充实体id") @RequestParam ID id, @PathVariable Integer type, HttpServletResponse response) {
        Validator.ifPresent(Optional.ofNullable(findOne(id)), entity -> {
            validate(entity, type);
            // The name is the entity's simple class name plus type, for example Order with type 2
            // gives Order2.txt. A null type gives Ordernull.txt.
            File file = FileUtil.file(getTemplatePath(), getEntityClass().getSimpleName() + type + ".txt");
            Validator.error(!file.exists(), "目标模板文件不存在，请联系管理员");
            // Read as UTF-8, and the reader is closed afterwards.
            String read = IoUtil.read(FileUtil.getUtf8Reader(file), true);
            Map<String, Object> map = formatExportEntity(entity, type);
            // Placeholders are $ followed by ASCII letters only, so "$name1" replaces "$name" and
            // leaves "1". Missing keys and null values become empty strings, and quoteReplacement
            // keeps $ and \ in values literal.
            read = ReUtil.replaceAll(read, "\\$[a-zA-Z]+", matcher -> Matcher.quoteReplacement(Convert.toStr(map.get(matcher.group().substring(1)), StrUtil.EMPTY)));
            lastLoad(IoUtil.toUtf8Stream(read), response);
        });
    }
}
