/*
 * Repository for Book entities keyed by Long. It overrides the specification-and-page findAll so
 * that each page also loads every book's author through the Book.GRAPH_ALL entity graph.
 */
package io.gitee.oneMiku.mikumvc.example.repository;

import io.gitee.oneMiku.mikumvc.example.entity.Book;
import io.gitee.oneMiku.mikumvc.repository.BaseRepository;

import org.springframework.data.domain.Page;
import org.springframework.data.domain.Pageable;
import org.springframework.data.jpa.domain.Specification;
import org.springframework.data.jpa.repository.EntityGraph;

public interface BookRepository extends BaseRepository<Book, Long> {

    @Override
    @EntityGraph(Book.GRAPH_ALL)
    Page<Book> findAll(Specification<Book> spec, Pageable pageable);
}
