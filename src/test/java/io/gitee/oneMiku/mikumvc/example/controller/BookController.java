/*
 * Book endpoints with role-based rules and template export. A request whose role header equals
 * admin runs as an admin; every other caller is a user whose reads hide the price field.
 */
package io.gitee.oneMiku.mikumvc.example.controller;

import cn.hutool.core.collection.CollUtil;

import io.gitee.oneMiku.mikumvc.controller.ExportTemplateController;
import io.gitee.oneMiku.mikumvc.controller.UserController;
import io.gitee.oneMiku.mikumvc.example.entity.Book;
import io.gitee.oneMiku.mikumvc.example.repository.BookRepository;

import java.util.Set;

import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RestController;
import org.springframework.web.context.request.RequestContextHolder;
import org.springframework.web.context.request.ServletRequestAttributes;

/**
 * 请求头 role: admin 为高级使用者，普通用户看不到价格
 */
@RestController
@RequestMapping("/book")
public class BookController extends UserController<Book, BookRepository, Long> implements ExportTemplateController<Book, Long> {

    @Override
    public boolean isAdmin() {
        // Reads the header of the current request, so isAdmin works only on a request thread.
        // Outside one, currentRequestAttributes throws IllegalStateException.
        return "admin".equals(((ServletRequestAttributes) RequestContextHolder.currentRequestAttributes()).getRequest().getHeader("role"));
    }

    @Override
    public Set<String> userGetLimitFields() {
        return CollUtil.newHashSet("price");
    }

    @Override
    public Book findOne(Long id) {
        // Looks up the book by id alone, passing null as the second argument of the two-argument
        // findOne.
        return findOne(id, null);
    }
}
