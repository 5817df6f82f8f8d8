/*
 * Exercises create, edit and logical delete on the example author and book endpoints over HTTP,
 * then checks the repository directly. Each test uses its own name prefix (C1 to C6) so that rows
 * left in the shared database by other tests do not change its counts. Failures are read back
 * through error as the cause of the servlet exception, and messages are compared as literal
 * strings, so changing a message text breaks these checks.
 */
package io.gitee.oneMiku.mikumvc.example;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.delete;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.post;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.put;

import cn.hutool.json.JSONArray;
import cn.hutool.json.JSONObject;
import cn.hutool.json.JSONUtil;

import io.gitee.oneMiku.mikumvc.controller.AllServiceController;
import io.gitee.oneMiku.mikumvc.example.entity.Book;
import io.gitee.oneMiku.mikumvc.example.repository.BookRepository;
import io.gitee.oneMiku.mikumvc.util.RowException;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.function.BiConsumer;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.data.domain.Sort;

/**
 * 增删改（CreateUpdateAndDeleteController、BaseRepository 的逻辑删除）
 */
class CreateUpdateAndDeleteControllerTest extends ExampleTest {
    /**
     * Used to confirm that logically deleted rows vanish from every repository finder, not only
     * from the endpoints.
     */
    @Autowired
    private BookRepository bookRepository;

    @Test
    void saveOneAndSaveAllPrepareRowsAndResolveRelations() throws Exception {
        // Trimming comes from AuthorController's format rule: '  C1 Ba Jin  ' is stored as 'C1 Ba
        // Jin'.
        JSONObject author = sendForObject(post("/author"), "{'name':'  C1 Ba Jin  '}");
        assertEquals("C1 Ba Jin", author.getStr("name"));
        // The client tries to set the id, flag, audit fields and a blank cover. The saved row has
        // a new id, flag true, a null cover and no creator or old date, and the author is loaded
        // in full from its id alone.
        JSONObject book = sendForObject(post("/book"), "{'id':999,'name':'C1 Family','cover':' ','flag':false,'createdBy':'mallory','createdDate':'2000-01-01','author':{'id':" + author.getLong("id") + "}}");
        assertNotEquals(999, book.getLong("id"));
        assertTrue(book.getBool("flag"));
        assertTrue(book.isNull("cover"));
        assertTrue(book.isNull("createdBy"));
        assertFalse(book.getStr("createdDate").startsWith("2000"));
        assertEquals("C1 Ba Jin", book.getByPath("author.name"));
        // In a batch row, an author id of -1 clears the relation, so the second book comes back
        // with no author instead of failing.
        JSONArray books = JSONUtil.parseArray(send(post("/book/batch"), "[{'name':'C1 a'},{'name':'C1 b','author':{'id':-1}}]"));
        assertEquals(2, books.size());
        assertTrue(books.getJSONObject(1).isNull("author"));
    }

    @Test
    void saveRefusesBadRowsAndRollsBackTheBatch() throws Exception {
        assertEquals("关键参数为空", error(post("/author/batch"), "[]").getMessage());
        assertEquals("目标对象不存在", error(post("/book"), "{'name':'C2','author':{'id':987654}}").getMessage());
        // A failure on a single-row save is thrown as the plain error, not as a RowException with
        // a row index.
        Throwable single = error(post("/author"), "{'name':'   '}");
        assertFalse(single instanceof RowException);
        assertEquals("关键参数为空", single.getMessage());
        // The second row names a cover file that was never uploaded, so the error reports row
        // index 1. The count of 0 that follows proves the first row was rolled back as well.
        Throwable batch = error(post("/book/batch"), "[{'name':'C2 saved'},{'name':'C2 bad','cover':'missing.txt'}]");
        assertEquals(1, ((RowException) batch).getRow());
        assertEquals("目标文件不存在", batch.getMessage());
        assertEquals("[0]", send(post("/book/count"), "[{'name-leftLike':'C2'}]"));
    }

    @Test
    void editKeepsUnsentFieldsAndCreateInfo() throws Exception {
        long first = create("/author", "{'name':'C3 Ba Jin'}");
        long second = create("/author", "{'name':'C3 Lao She'}");
        JSONObject created = sendForObject(post("/book"), "{'name':'C3 Family','price':10,'author':{'id':" + first + "}}");
        long id = created.getLong("id");
        // Only price, a forged createdDate and a new author are sent. The name is kept from the
        // stored row, and the creation date stays as it was first saved.
        JSONObject edited = sendForObject(put("/book/" + id), "{'price':12,'createdDate':'2000-01-01','author':{'id':" + second + "}}");
        assertEquals("C3 Family", edited.getStr("name"));
        assertEquals(12.0, edited.getDouble("price"));
        assertEquals("C3 Lao She", edited.getByPath("author.name"));
        assertEquals(created.getStr("createdDate"), sendForObject(get("/book/" + id), null).getStr("createdDate"));
        // A batch edit with author id -1 clears the author, while the name it did not send
        // survives.
        JSONArray batch = JSONUtil.parseArray(send(put("/book/batch"), "[{'id':" + id + ",'author':{'id':-1}}]"));
        assertTrue(batch.getJSONObject(0).isNull("author"));
        assertEquals("C3 Family", batch.getJSONObject(0).getStr("name"));
    }

    @Test
    void editRefusesBadRows() throws Exception {
        long id = create("/book", "{'name':'C4'}");
        // Every batch edit row must carry an id, and the same id twice in one batch is refused as
        // a duplicate edit.
        assertEquals("缺少实体主键", error(put("/book/batch"), "[{'name':'x'}]").getMessage());
        assertEquals("重复编辑", error(put("/book/batch"), "[{'id':" + id + "},{'id':" + id + "}]").getMessage());
        assertEquals("目标对象不存在", error(put("/book/" + id), "{'author':{'id':987654}}").getMessage());
        // A POST to /book/{id} with no body is the logical delete. After it, the row is reported
        // as inaccessible rather than as missing.
        send(post("/book/" + id), null);
        assertEquals("无权访问此数据", error(put("/book/" + id), "{'name':'y'}").getMessage());
    }

    @Test
    void fieldEditTriggersFireOnCreateAndOnChangedFields() {
        List<String> calls = new ArrayList<>();
        // The controller is created with new rather than taken from the context. Its triggers
        // record each field's new value next to the old row's value.
        AllServiceController<Book, BookRepository, Long> controller = new AllServiceController<Book, BookRepository, Long>() {
            @Override
            public Map<String, BiConsumer<Book, Book>> getFieldEditTriggers() {
                return Map.of("name", (book, old) -> calls.add(book.getName() + "<-" + (old == null ? null : old.getName())),
                        "price", (book, old) -> calls.add(book.getPrice() + "<-" + (old == null ? null : old.getPrice())));
            }
        };
        Book book = new Book();
        book.setName("C5");
        book.setPrice(1.0);
        long id = controller.saveOne(book).getId();
        // On create, both triggers fire with a null old row. Map.of has no fixed order, so the
        // calls are sorted before they are compared.
        assertEquals(List.of("1.0<-null", "C5<-null"), calls.stream().sorted().toList());
        calls.clear();
        Book edit = new Book();
        edit.setName("C5 new");
        // Only name was sent, so only the name trigger fires. Price stays 1.0 and its trigger
        // stays silent.
        controller.editOne(id, edit);
        assertEquals(List.of("C5 new<-C5"), calls);
    }

    @Test
    void deleteIsLogicalAndHidesRowsFromEveryFinder() throws Exception {
        long[] ids = new long[4];
        for (int i = 0; i < 4; i++) {
            ids[i] = create("/book", "{'name':'C6','price':1}");
        }
        // Two delete paths are used: a single delete by POST and a batch delete by DELETE with an
        // id list. Both leave books 2 and 3 live, so the count is 2 and the price sum is 2.0.
        send(post("/book/" + ids[0]), null);
        send(delete("/book/batch"), "[" + ids[1] + "]");
        assertEquals("[2]", send(post("/book/count"), "[{'name':'C6'}]"));
        assertEquals("[{\"price\":2.0}]", send(post("/book/sum?fieldList=price"), "[{'name':'C6'}]"));
        assertEquals(2, sendForObject(get("/book").param("name", "C6"), null).getInt("totalElements"));
        // The repository finders skip deleted rows, so the two deleted ids are absent from
        // findById, existsById, findAll and findAllById.
        assertFalse(bookRepository.findById(ids[0]).isPresent());
        assertFalse(bookRepository.existsById(ids[1]));
        assertTrue(bookRepository.findAll().stream().noneMatch(book -> book.getId() == ids[0] || book.getId() == ids[1]));
        assertEquals(List.of(ids[2]), bookRepository.findAllById(List.of(ids[0], ids[1], ids[2])).stream().map(Book::getId).toList());
        // deleteById and delete on the repository are logical too, and afterwards findAllById
        // returns neither row.
        bookRepository.deleteById(ids[2]);
        bookRepository.delete(bookRepository.findById(ids[3]).orElseThrow());
        assertTrue(bookRepository.findAllById(List.of(ids[2], ids[3])).isEmpty());
        // Any row in the id range that findAll(Sort) still returns must have a null flag; an empty
        // result also passes.
        assertTrue(bookRepository.findAll(Sort.unsorted()).stream().filter(book -> book.getId() >= ids[0] && book.getId() <= ids[3])
                .allMatch(book -> book.getFlag() == null));
        assertEquals("关键参数为空", error(delete("/book/batch"), "[]").getMessage());
        // Deleting a row that is already deleted is refused as inaccessible.
        assertEquals("无权访问此数据", error(post("/book/" + ids[0]), null).getMessage());
    }
}
