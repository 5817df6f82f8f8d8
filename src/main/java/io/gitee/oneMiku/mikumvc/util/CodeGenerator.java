/*
 * Generates Spring Data repository and REST controller source files for every JPA @Entity class
 * found under a source folder. The folder path is turned into a package name, that package is
 * scanned on the classpath, and for each entity a placeholder map is built and substituted into
 * fixed templates. Files are written into repository and controller folders beside the entity
 * folder. The two shorter overloads only fill in defaults: no overwriting, and both kinds
 * generated.
 */
package io.gitee.oneMiku.mikumvc.util;

import cn.hutool.core.io.FileUtil;
import cn.hutool.core.lang.Console;
import cn.hutool.core.map.MapBuilder;
import cn.hutool.core.util.ClassUtil;
import cn.hutool.core.util.StrUtil;

import io.gitee.oneMiku.mikumvc.controller.AllServiceController;
import io.gitee.oneMiku.mikumvc.repository.BaseRepository;

import jakarta.persistence.Entity;

import java.io.File;
import java.io.Serializable;
import java.lang.reflect.Field;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * 代码生成工具
 */
public class CodeGenerator {
    /**
     * 普通Repository代码
     */
    private static final String repositoryCode = "package $repositoryPackage;\n" +
            "\n" +
            "$IDTypeClassLine\n" +
            "import $entityClass;\n" +
            "import $BaseRepositoryClass;\n" +
            "import org.springframework.stereotype.Repository;\n" +
            "\n" +
            "@Repository\n" +
            "public interface $repositoryName extends $BaseRepositoryName<$entityName, $IDTypeName> {\n" +
            "}";

    /**
     * 带{@link org.springframework.data.jpa.repository.EntityGraph}的Repository代码
     */
    private static final String graphRepositoryCode = "package $repositoryPackage;\n" +
            "\n" +
            "$IDTypeClassLine\n" +
            "import $entityClass;\n" +
            "import $BaseRepositoryClass;\n" +
            "import org.springframework.data.domain.Page;\n" +
            "import org.springframework.data.domain.Pageable;\n" +
            "import org.springframework.data.jpa.domain.Specification;\n" +
            "import org.springframework.data.jpa.repository.EntityGraph;\n" +
            "import org.springframework.stereotype.Repository;\n" +
            "\n" +
            "@Repository\n" +
            "public interface $repositoryName extends $BaseRepositoryName<$entityName, $IDTypeName> {\n" +
            "\n" +
            "    @Override\n" +
            "    @EntityGraph($entityName.GRAPH_ALL)\n" +
            "    Page<$entityName> findAll(Specification<$entityName> spec, Pageable pageable);\n" +
            "\n" +
            "}";

    /**
     * Controller代码
     */
    private static final String controllerCode = "package $controllerPackage;\n" +
            "\n" +
            "$IDTypeClassLine\n" +
            "import $entityClass;\n" +
            "import $repositoryPackage.$repositoryName;\n" +
            "import $BaseControllerClass;\n" +
            "import io.swagger.v3.oas.annotations.tags.Tag;\n" +
            "import org.springframework.web.bind.annotation.RequestMapping;\n" +
            "import org.springframework.web.bind.annotation.RestController;\n" +
            "\n" +
            "@Tag(name = \"$humpEntityName\")\n" +
            "@RestController\n" +
            "@RequestMapping(\"/$humpEntityName\")\n" +
            "public class $controllerName extends $BaseControllerName<$entityName, $repositoryName, $IDTypeName> {\n" +
            "}";

    /**
     * 常量：Repository的包名
     */
    private static final String repository = "repository";

    /**
     * 常量：Controller的包名
     */
    private static final String controller = "controller";

    /**
     * 实体类中，取全字段的entityGraph常量名(static)
     */
    private static final String GRAPH_ALL = "GRAPH_ALL";

    /**
     * 生成代码
     * <p>
     * 代码不存在才生成
     *
     * @param entityDirectory 实体类文件夹
     * @param IDType          ID类型
     */
    public static void generate(File entityDirectory, Class<? extends Serializable> IDType) {
        generate(entityDirectory, IDType, false);
    }

    /**
     * 生成代码
     *
     * @param entityDirectory 实体类文件夹
     * @param IDType          ID类型
     * @param isOverride      是否覆盖
     */
    public static void generate(File entityDirectory, Class<? extends Serializable> IDType, Boolean isOverride) {
        generate(entityDirectory, IDType, isOverride, true, true);
    }

    /**
     * 生成代码
     *
     * @param entityDirectory      实体类文件夹
     * @param IDType               ID类型
     * @param isOverride           是否覆盖
     * @param isGenerateRepository <code>true</code>会生成Repository代码
     * @param isGenerateController <code>true</code>会生成Controller代码
     */
    public static void generate(File entityDirectory, Class<? extends Serializable> IDType,
                                Boolean isOverride, Boolean isGenerateRepository, Boolean isGenerateController) {
        // With both kinds disabled nothing would be written, so the call logs an error and stops
        // before scanning.
        if (!isGenerateRepository && !isGenerateController) {
            Console.error("请至少选择一种类型代码生成");
            return;
        }
        // The package name is derived from the part of the path after "java" plus a separator, so
        // a folder outside a Java source root is rejected here.
        if (!entityDirectory.getAbsolutePath().contains("java" + File.separator)) {
            Console.error("{}不是正确的项目路径", entityDirectory);
            return;
        }
        Console.log("查找实体类中...");
        // The last occurrence of "java/" is used: for /proj/src/main/java/com/acme/entity the
        // package becomes com.acme.entity.
        String packageName = StrUtil.subAfter(entityDirectory.getAbsolutePath(),
                "java" + File.separator, true).replace(File.separatorChar, '.');
        // Scanning works on classes by package name, so the entities must already be compiled and
        // on the classpath; the folder itself only supplies the package name and the output
        // location.
        Set<Class<?>> entityClassSet = ClassUtil.scanPackageByAnnotation(packageName, Entity.class);
        Console.log("共找到{}个使用了{}注解的实体类",
                entityClassSet.size(), Entity.class.getName());
        Console.log("开始生成代码...");
        // An AtomicInteger is used as a mutable counter the lambda can update; it counts written
        // files only, not skipped ones.
        AtomicInteger num = new AtomicInteger();
        entityClassSet.forEach(entityClass -> {
            // upperFirstAndAddPre puts the entity name in front of the capitalized constant, so
            // entity User yields UserRepository and UserController.
            String repositoryName = StrUtil.upperFirstAndAddPre(repository, entityClass.getSimpleName());
            String controllerName = StrUtil.upperFirstAndAddPre(controller, entityClass.getSimpleName());
            // Everything before the last dot: com.acme.entity gives com.acme, so output goes to
            // com.acme.repository and com.acme.controller.
            String parentPackage = StrUtil.subBefore(packageName, '.', true);
            // create(true) gives an insertion-ordered map, so placeholders are replaced in a fixed
            // order; no key is a prefix of another, so replacing one token cannot cut into a
            // longer one.
            Map<String, String> param = MapBuilder.<String, String>create(true)
                    .put("$repositoryPackage", parentPackage + "." + repository)
                    .put("$entityClass", entityClass.getName())
                    .put("$entityName", entityClass.getSimpleName())
                    .put("$humpEntityName", StrUtil.lowerFirst(entityClass.getSimpleName()))
                    .put("$repositoryName", repositoryName)
                    .put("$BaseRepositoryClass", BaseRepository.class.getName())
                    .put("$BaseRepositoryName", BaseRepository.class.getSimpleName())
                    .put("$controllerPackage", parentPackage + "." + controller)
                    .put("$controllerName", controllerName)
                    .put("$BaseControllerClass", AllServiceController.class.getName())
                    .put("$BaseControllerName", AllServiceController.class.getSimpleName())
                    .put("$IDTypeName", IDType.getSimpleName())
                    .build();
            // Types in java.lang need no import, so Long leaves the placeholder empty, while
            // java.util.UUID would add "import java.util.UUID;".
            if (!IDType.getPackage().getName().startsWith("java.lang")) {
                param.put("$IDTypeClassLine", "import " + IDType.getName() + ";\n");
            } else {
                param.put("$IDTypeClassLine", "");
            }
            if (isGenerateRepository) {
                // The target is the parent of the entity folder, then repository, then for example
                // UserRepository.java, which matches the package computed above.
                File generateFile = FileUtil.file(entityDirectory.getParent(), repository, repositoryName + ".java");
                String className = parentPackage + "." + repository + "." + repositoryName;
                // An existing file is kept unless overwriting was requested; a skipped file is
                // logged but not counted.
                if (isOverride || !generateFile.exists()) {
                    generateRepository(entityClass, param, generateFile);
                    Console.log("{}已生成", className);
                    num.incrementAndGet();
                } else {
                    Console.log("{}已跳过", className);
                }
            }
            if (isGenerateController) {
                File generateFile = FileUtil.file(entityDirectory.getParent(), controller, controllerName + ".java");
                String className = parentPackage + "." + controller + "." + controllerName;
                if (isOverride || !generateFile.exists()) {
                    generateController(param, generateFile);
                    Console.log("{}已生成", className);
                    num.incrementAndGet();
                } else {
                    Console.log("{}已跳过", className);
                }
            }
        });
        Console.log("生成完毕，共生成了{}个代码文件", num.get());
    }

    /**
     * 生成Repository
     *
     * @param entityClass  实体类
     * @param param        参数
     * @param generateFile 生成文件
     */
    private static void generateRepository(Class<?> entityClass, Map<String, String> param, File generateFile) {
        // 找到实体类中定义的全字段的entityGraph。根据是否有该名称的entityGraph生成普通Repository或带EntityGraph的Repository
        Field graphAll = ClassUtil.getDeclaredField(entityClass, GRAPH_ALL);
        // The text is held in a one-element array because the lambda below cannot reassign a local
        // variable; each placeholder is replaced in turn with String.replace, which replaces every
        // occurrence.
        String[] code = new String[]{graphAll == null ? repositoryCode : graphRepositoryCode};
        // 填充参数
        param.forEach((key, value) -> code[0] = code[0].replace(key, value));
        // 输出代码到文件
        FileUtil.writeUtf8String(code[0], generateFile);
    }

    /**
     * 生成Controller
     *
     * @param param        参数
     * @param generateFile 生成文件
     */
    private static void generateController(Map<String, String> param, File generateFile) {
        // Same substitution as for repositories; the controller template also uses
        // $humpEntityName, the entity name with a lowercase first letter, as both the Swagger tag
        // and the request path, giving /user for entity User.
        String[] code = new String[]{controllerCode};
        // 填充参数
        param.forEach((key, value) ->
                code[0] = code[0].replace(key, value));
        // 输出代码到文件
        FileUtil.writeUtf8String(code[0], generateFile);
    }
}
