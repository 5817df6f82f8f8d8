/*
 * Runs the code generator on an entity directory inside a temporary folder and checks the
 * generated repository sources. It then compiles all four generated files with the system Java
 * compiler. Last, it checks that a plain rerun leaves an edited file untouched while a forced run
 * rewrites it.
 */
package io.gitee.oneMiku.mikumvc.util;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import cn.hutool.core.io.FileUtil;

import java.io.File;
import java.nio.file.Path;

import javax.tools.ToolProvider;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * 代码生成：为示例应用的实体生成 Repository 与 Controller，并用 JDK 编译器编译
 */
class CodeGeneratorTest {

    @Test
    void generatesCompilingCodeAndSkipsExistingFiles(@TempDir Path dir) {
        // Generated files land in repository and controller folders that sit beside entity under
        // this parent.
        File parent = dir.resolve("java/io/gitee/oneMiku/mikumvc/example").toFile();
        File entityDirectory = new File(parent, "entity");
        CodeGenerator.generate(entityDirectory, Long.class);
        File bookRepository = new File(parent, "repository/BookRepository.java");
        File[] written = {bookRepository, new File(parent, "repository/AuthorRepository.java"),
                new File(parent, "controller/BookController.java"), new File(parent, "controller/AuthorController.java")};
        // The Book repository must reference the graph constant, and the Author repository must
        // not use EntityGraph at all.
        assertTrue(FileUtil.readUtf8String(bookRepository).contains("@EntityGraph(Book.GRAPH_ALL)"));
        assertFalse(FileUtil.readUtf8String(written[1]).contains("@EntityGraph"));
        // Four option slots come first (class path and output folder), and the source paths follow
        // from index 4.
        String[] arguments = new String[written.length + 4];
        arguments[0] = "-classpath";
        // Reusing the test class path lets the generated code resolve the entity and framework
        // types.
        arguments[1] = System.getProperty("java.class.path");
        arguments[2] = "-d";
        arguments[3] = dir.resolve("classes").toString();
        for (int i = 0; i < written.length; i++) {
            arguments[i + 4] = written[i].getPath();
        }
        // Null streams fall back to the standard ones, and a result of 0 means compilation
        // succeeded.
        assertEquals(0, ToolProvider.getSystemJavaCompiler().run(null, null, null, arguments));

        // The marker text lets a skipped file be told apart from a rewritten one.
        FileUtil.writeUtf8String("// 已修改", bookRepository);
        CodeGenerator.generate(entityDirectory, Long.class);
        assertEquals("// 已修改", FileUtil.readUtf8String(bookRepository));
        // The extra true argument forces overwriting, which restores the generated content.
        CodeGenerator.generate(entityDirectory, Long.class, true);
        assertTrue(FileUtil.readUtf8String(bookRepository).contains("@EntityGraph(Book.GRAPH_ALL)"));
    }
}
