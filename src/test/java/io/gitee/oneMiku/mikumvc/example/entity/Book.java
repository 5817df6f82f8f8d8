/*
 * JPA entity for a book with a name, price, cover file name and a many-to-one author. It declares
 * a named entity graph that fetches the author along with the book, and it reports which of its
 * fields hold file names through the FileEntity contract.
 */
package io.gitee.oneMiku.mikumvc.example.entity;

import io.gitee.oneMiku.mikumvc.entity.CreateInfoEntity;
import io.gitee.oneMiku.mikumvc.entity.FileEntity;

import jakarta.persistence.Entity;
import jakarta.persistence.ManyToOne;
import jakarta.persistence.NamedAttributeNode;
import jakarta.persistence.NamedEntityGraph;

import java.util.Set;

/**
 * 书，cover 为封面文件名字段
 */
@Entity
@NamedEntityGraph(name = Book.GRAPH_ALL, attributeNodes = @NamedAttributeNode("author"))
public class Book extends CreateInfoEntity<Long> implements FileEntity {
    /**
     * Graph name shared with BookRepository's findAll and with generated repository code, so
     * renaming it means updating those references too.
     */
    public static final String GRAPH_ALL = "Book.all";

    private String name;

    private Double price;

    private String cover;

    /**
     * Link to Author, which is loaded together with the book whenever the GRAPH_ALL graph is
     * applied.
     */
    @ManyToOne
    private Author author;

    /**
     * The returned name must match the cover field exactly, and Set.of gives an unmodifiable set.
     */
    @Override
    public Set<String> fileFieldNameList() {
        return Set.of("cover");
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public Double getPrice() {
        return price;
    }

    public void setPrice(Double price) {
        this.price = price;
    }

    public String getCover() {
        return cover;
    }

    public void setCover(String cover) {
        this.cover = cover;
    }

    public Author getAuthor() {
        return author;
    }

    public void setAuthor(Author author) {
        this.author = author;
    }
}
