/*
 * Spring Boot entry point for the example app. Enabling JPA auditing here is what lets the
 * CreateInfoEntity audit fields be filled.
 */
package io.gitee.oneMiku.mikumvc.example;

import org.springframework.boot.SpringApplication;
import org.springframework.boot.autoconfigure.SpringBootApplication;
import org.springframework.data.jpa.repository.config.EnableJpaAuditing;

/**
 * 示例应用：以调用方的身份使用本库，启动命令 mvn spring-boot:test-run
 */
@SpringBootApplication
@EnableJpaAuditing
public class ExampleApplication {

    public static void main(String[] args) {
        SpringApplication.run(ExampleApplication.class, args);
    }
}
