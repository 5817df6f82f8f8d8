/*
 * Read-only endpoints at /bookView over the same book rows. Lookup, paging, count and sum work
 * there, while the tests expect POST, PUT and DELETE to be refused with 405.
 */
package io.gitee.oneMiku.mikumvc.example.controller;

import io.gitee.oneMiku.mikumvc.controller.ViewController;
import io.gitee.oneMiku.mikumvc.example.entity.Book;
import io.gitee.oneMiku.mikumvc.example.repository.BookRepository;

import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RestController;

@RestController
@RequestMapping("/bookView")
public class BookViewController extends ViewController<Book, BookRepository, Long> {
}
