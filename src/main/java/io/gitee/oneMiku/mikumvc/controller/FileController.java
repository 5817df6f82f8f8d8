/*
 * Stores uploaded files for entities whose class implements FileEntity, and serves them back. A
 * client first posts a file to upload, which writes it under a random name into the temp folder
 * and returns that name. The client then puts the name, comma-joined with any others, into a file
 * field of the entity, and saveFile moves each named file from temp/<entity type>/ into
 * upload/<entity type>/. download only serves a name that appears in a file field of an entity the
 * caller can read through findOne. Every file path is built by resolveInDirectory, so a name
 * cannot point outside its entity folder.
 */
package io.gitee.oneMiku.mikumvc.controller;

import cn.hutool.core.bean.BeanUtil;
import cn.hutool.core.collection.CollUtil;
import cn.hutool.core.convert.Convert;
import cn.hutool.core.io.FileUtil;
import cn.hutool.core.text.CharSequenceUtil;
import cn.hutool.core.util.IdUtil;
import cn.hutool.core.util.StrUtil;
import cn.hutool.extra.servlet.JakartaServletUtil;
import cn.hutool.extra.spring.SpringUtil;

import io.gitee.oneMiku.mikumvc.entity.BaseEntity;
import io.gitee.oneMiku.mikumvc.entity.FileEntity;
import io.gitee.oneMiku.mikumvc.repository.BaseRepository;
import io.gitee.oneMiku.mikumvc.util.Validator;
import io.swagger.v3.oas.annotations.Operation;
import io.swagger.v3.oas.annotations.Parameter;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.io.File;
import java.io.IOException;
import java.io.Serializable;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;

import org.springframework.objenesis.instantiator.util.ClassUtils;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.multipart.MultipartFile;

/**
 * 文件操作层
 */
public interface FileController<E extends BaseEntity<ID>, R extends BaseRepository<E, ID>, ID extends Serializable>
        extends ReadController<E, R, ID> {

    /**
     * 工程所在的物理文件夹
     */
    File projectPath = FileUtil.file(Optional.ofNullable(SpringUtil.getProperty("config.projectPath"))
            .orElse("D:/" + SpringUtil.getApplicationName() + "/" + SpringUtil.getActiveProfile()));

    /**
     * Interface fields are implicitly static and final, so this root is computed once and shared
     * by every implementing controller. It is config.projectPath when that property is set,
     * otherwise D:/<application name>/<active profile>.
     */
    static File getProjectPath() {
        return projectPath;
    }

    /**
     * 文件上传路径
     */
    static File getUploadPath() {
        // Committed files live in <project root>/upload, split further by entity type in
        // getUploadFile.
        return FileUtil.file(getProjectPath().getAbsolutePath(), "upload");
    }

    /**
     * 临时文件上传路径
     */
    static File getTempUploadPath() {
        // Files that have been uploaded but not yet saved with an entity live in <project
        // root>/temp, split by entity type the same way.
        return FileUtil.file(getProjectPath().getAbsolutePath(), "temp");
    }

    /**
     * 获得文件上传的物理路径
     *
     * @param fileName 文件名
     */
    default File getUploadFile(String fileName) {
        Validator.theFileNameIsBlankValidate(StrUtil.isNotBlank(fileName));
        // The folder is upload/<fully qualified entity class name>/, so entities of different
        // types never share a folder even when file names collide.
        return resolveInDirectory(FileUtil.file(getUploadPath(), getEntityClass().getTypeName()), fileName);
    }

    /**
     * 获得临时文件上传的物理路径
     *
     * @param fileName 文件名
     */
    default File getTempUploadFile(String fileName) {
        Validator.theFileNameIsBlankValidate(StrUtil.isNotBlank(fileName));
        // Same layout as getUploadFile but under temp, so saveFile can move a file between the two
        // by name alone.
        return resolveInDirectory(FileUtil.file(getTempUploadPath(), getEntityClass().getTypeName()), fileName);
    }

    /**
     * 获得文件夹内的文件，文件名不得指向文件夹之外
     *
     * @param directory 文件夹
     * @param fileName  文件名
     */
    private static File resolveInDirectory(File directory, String fileName) {
        // The name is resolved against the directory first; the normalized absolute paths are then
        // compared.
        File file = new File(directory, fileName);
        Path base = directory.toPath().toAbsolutePath().normalize();
        Path target = file.toPath().toAbsolutePath().normalize();
        // Rejects any name that resolves outside the directory or onto the directory itself. For
        // example, "../x.png" normalizes to a sibling path and fails startsWith, and "."
        // normalizes to the base path itself and fails the equality check.
        Validator.error(!target.startsWith(base) || target.equals(base), "文件名不合法");
        return file;
    }

    /**
     * 文件实体校验
     */
    default void fileValidate() {
        // Called first by both endpoints, so entity types that do not implement FileEntity reject
        // every file request.
        Validator.error(!FileEntity.class.isAssignableFrom(getEntityClass()), "该实体不支持文件操作");
    }

    /**
     * 保存文件实体文件列表
     *
     * @param fileFieldList 文件字段列表
     */
    default void saveFile(E entity, Set<String> fileFieldList) {
        // Each listed property must hold a comma-separated String of file names. A null property
        // is skipped, and blank segments are dropped, so "a.png,,b.jpg" handles only a.png and
        // b.jpg.
        fileFieldList.forEach(fileField ->
                Optional.ofNullable((String) BeanUtil.getProperty(entity, fileField))
                        .ifPresent(fileNames ->
                                Arrays.stream(fileNames.split(","))
                                        .filter(CharSequenceUtil::isNotBlank)
                                        .forEach(fileName -> {
                                            File uploadFile = getUploadFile(fileName);
                                            // A file already in the upload folder is left as it
                                            // is, so saving the same entity again does not need
                                            // its temp files.
                                            if (!uploadFile.exists()) {
                                                // 不存在则移动临时文件至此
                                                File tempUploadFile = getTempUploadFile(fileName);
                                                // A name that is in neither folder fails here, which
                                                // stops the save of this entity.
                                                Validator.theFileCouldNotFoundValidate(tempUploadFile.exists());
                                                // The move overwrites any existing target, and it
                                                // empties the temp slot for this name.
                                                FileUtil.move(tempUploadFile, uploadFile, true);
                                            }
                                        })
                        ));
    }

    /**
     * 保存文件实体文件列表
     *
     * @param entityList 实体列表
     */
    default void saveFile(List<E> entityList) {
        // Entity types without file support, and empty lists, return without doing anything.
        if (!FileEntity.class.isAssignableFrom(getEntityClass()) || entityList.isEmpty()) {
            return;
        }
        // The field names are read once from the first entity and reused for every row.
        Set<String> fileFieldList = ((FileEntity) entityList.get(0)).fileFieldNameList();
        for (int i = 0; i < entityList.size(); i++) {
            try {
                saveFile(entityList.get(i), fileFieldList);
            } catch (Exception e) {
                // The failure is reported with the index of the row that caused it, so a batch
                // error points to the offending element.
                Validator.rowError(i, e);
            }
        }
    }


    /**
     * 上传所选文件到临时文件夹
     *
     * @param file 文件
     * @return 文件名
     */
    @PostMapping("/upload")
    @Operation(summary = "基础文件-文件上传", description = "上传文件到临时路径")
    default String upload(@Parameter(description = "上传文件") @RequestParam MultipartFile file) {
        fileValidate();
        Validator.error(file.isEmpty(), "未添加上传文件");
        // 写入临时文件夹
        String fileName = IdUtil.simpleUUID();
        String suffix = FileUtil.getSuffix(file.getOriginalFilename());
        if (StrUtil.isNotBlank(suffix)) {
            fileName = fileName + "." + suffix;
        }
        try {
            // The stream is written into the temp folder only; the file reaches the upload folder
            // when an entity naming it is saved.
            FileUtil.writeFromStream(file.getInputStream(), getTempUploadFile(fileName));
        } catch (IOException e) {
            Validator.error(e);
        }
        // The caller must put this name into a file field of the entity so that saveFile can later
        // move it.
        return fileName;
    }

    /**
     * 下载文件
     *
     * @param id       实体id
     * @param fileName 文件名
     */
    @GetMapping("/download")
    @Operation(summary = "基础文件-文件下载", description = "下载文件")
    default void download(@Parameter(description = "下载文件所在的实体id") @RequestParam ID id, @Parameter(description = "文件名") @RequestParam String fileName, HttpServletRequest request, HttpServletResponse response) {
        fileValidate();
        Validator.theFileNameIsBlankValidate(StrUtil.isNotBlank(fileName));
        // 校验与id的关联关系
        Set<String> fileFieldList = ((FileEntity) ClassUtils.newInstance(getEntityClass())).fileFieldNameList();
        // Loading through findOne applies the same filtering and field limits as normal reads. A
        // null result means the id matched nothing the caller may read.
        Map<String, Object> entityMap = BeanUtil.beanToMap(findOne(id, request));
        Validator.noPermissionReadTheDataValidate(entityMap != null);
        boolean isContain = CollUtil.findOne(fileFieldList, field ->
                StrUtil.split(Convert.toStr(entityMap.get(field)), ",").contains(fileName)) != null;
        // The file must be both referenced by the entity and present in the upload folder; temp
        // files are never served.
        Validator.theFileCouldNotFoundValidate(isContain && FileUtil.exist(getUploadFile(fileName)));
        JakartaServletUtil.write(
                response, getUploadFile(fileName));
    }

}
