/*
 * Author entity holding a name and the inverse side of the book-author relation. Book's author
 * field maps the book list, which is left out of JSON so that a book, which shows its author, does
 * not loop back through the author's books. Filters such as books.name still reach the list.
 */
package io.gitee.oneMiku.mikumvc.example.entity;

import com.fasterxml.jackson.annotation.JsonIgnore;

import io.gitee.oneMiku.mikumvc.entity.BaseEntity;

import jakarta.persistence.Entity;
import jakarta.persistence.OneToMany;

import java.util.List;

/**
 * 作者
 */
@Entity
public class Author extends BaseEntity<Long> {
    private String name;

    @JsonIgnore
    @OneToMany(mappedBy = "author")
    private List<Book> books;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public List<Book> getBooks() {
        return books;
    }

    public void setBooks(List<Book> books) {
        this.books = books;
    }
}
