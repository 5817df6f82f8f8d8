/*
 * Author endpoints with every generic service. A format rule trims the name before the row is
 * checked, and validation then refuses a name that is left empty. A name made only of blanks
 * therefore fails.
 */
package io.gitee.oneMiku.mikumvc.example.controller;

import cn.hutool.core.util.StrUtil;

import io.gitee.oneMiku.mikumvc.controller.AllServiceController;
import io.gitee.oneMiku.mikumvc.example.entity.Author;
import io.gitee.oneMiku.mikumvc.example.repository.AuthorRepository;
import io.gitee.oneMiku.mikumvc.util.Validator;

import java.util.Map;
import java.util.function.Function;

import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RestController;

/**
 * 作者名去除首尾空白，且必填
 */
@RestController
@RequestMapping("/author")
public class AuthorController extends AllServiceController<Author, AuthorRepository, Long> {

    @Override
    public Map<String, Function<Object, Object>> formatRules() {
        // The cast expects the name to arrive as a string, and StrUtil.trim returns null for null.
        return Map.of("name", name -> StrUtil.trim((String) name));
    }

    @Override
    public void validate(Author entity) {
        Validator.emptyValidate(entity, "name");
    }
}
