/*
 * Tests UserController's split between an admin and a plain user, chosen by isAdmin on each call.
 * Rules overrides each admin and user hook to record its name, and callAll drives the generic
 * save, edit, predicate and validate entry points so the recorded order shows which hooks ran. For
 * an admin, only the admin hooks run. For a user, save and edit call only the user variant;
 * predicates and validation run the admin hook and then the user hook; limit fields and edit
 * triggers combine both sets.
 */
package io.gitee.oneMiku.mikumvc.example;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;

import cn.hutool.core.collection.CollUtil;
import cn.hutool.json.JSONObject;
import cn.hutool.json.JSONUtil;

import io.gitee.oneMiku.mikumvc.controller.UserController;
import io.gitee.oneMiku.mikumvc.example.entity.Book;
import io.gitee.oneMiku.mikumvc.example.repository.BookRepository;

import jakarta.persistence.criteria.CriteriaBuilder;
import jakarta.persistence.criteria.CriteriaQuery;
import jakarta.persistence.criteria.Predicate;
import jakarta.persistence.criteria.Root;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.BiConsumer;

import org.junit.jupiter.api.Test;
import org.springframework.test.web.servlet.request.MockHttpServletRequestBuilder;

/**
 * 高级使用者与普通用户（UserController）
 */
class UserControllerTest extends ExampleTest {

    /**
     * 记录调用了哪个变体
     */
    static class Rules extends UserController<Book, BookRepository, Long> {
        /**
         * Set directly by the test to switch roles without a request.
         */
        boolean admin;
        /**
         * Hook names in call order, cleared at the start of each callAll.
         */
        final List<String> calls = new ArrayList<>();

        @Override
        public boolean isAdmin() {
            return admin;
        }

        @Override
        public void adminSave(Book entity) {
            calls.add("adminSave");
        }

        @Override
        public void userSave(Book entity) {
            calls.add("userSave");
        }

        @Override
        public void adminSave(List<Book> entityList) {
            calls.add("adminSaveList");
        }

        @Override
        public void userSave(List<Book> entityList) {
            calls.add("userSaveList");
        }

        @Override
        public void adminEdit(Book entity, Book data) {
            calls.add("adminEdit");
        }

        @Override
        public void userEdit(Book entity, Book data) {
            calls.add("userEdit");
        }

        @Override
        public void adminEdit(List<Book> entityList, List<Book> dataList) {
            calls.add("adminEditList");
        }

        @Override
        public void userEdit(List<Book> entityList, List<Book> dataList) {
            calls.add("userEditList");
        }

        @Override
        public void adminBeforeCreatePredicate(List<Predicate> list, Root<Book> root, CriteriaQuery<?> query, CriteriaBuilder criteriaBuilder) {
            calls.add("adminPredicate");
        }

        @Override
        public void userBeforeCreatePredicate(List<Predicate> list, Root<Book> root, CriteriaQuery<?> query, CriteriaBuilder criteriaBuilder) {
            calls.add("userPredicate");
        }

        @Override
        public void adminValidate(Book entity) {
            calls.add("adminValidate");
        }

        @Override
        public void userValidate(Book entity) {
            calls.add("userValidate");
        }

        /**
         * Only admins get get-all: an admin sees an unpaged result, while a user still gets a
         * page.
         */
        @Override
        public boolean adminGetAllEnable() {
            return true;
        }

        /**
         * The assertions show that users fall back to a maximum of 100.
         */
        @Override
        public int adminMaxPageSize() {
            return 1000;
        }

        @Override
        public Set<String> adminGetLimitFields() {
            return CollUtil.newHashSet("cover");
        }

        @Override
        public Set<String> userGetLimitFields() {
            return CollUtil.newHashSet("price");
        }

        @Override
        public Map<String, BiConsumer<Book, Book>> adminGetFieldEditTriggers() {
            return new HashMap<>(Map.of("name", (book, old) -> {
            }));
        }

        @Override
        public Map<String, BiConsumer<Book, Book>> userGetFieldEditTriggers() {
            // For a user, this key is combined with the admin's name key, giving both triggers.
            return Map.of("price", (book, old) -> {
            });
        }

        List<String> callAll() {
            calls.clear();
            Book book = new Book();
            save(book);
            save(List.of(book));
            edit(book, book);
            edit(List.of(book), List.of(book));
            // Nulls are passed for root, query and builder; the recording hooks never touch them.
            beforeCreatePredicate(new ArrayList<>(), null, null, null);
            validate(book);
            return calls;
        }
    }

    @Test
    void isAdminPicksTheVariantAndUserAddsOwnRules() {
        Rules rules = new Rules();
        rules.admin = true;
        assertEquals(List.of("adminSave", "adminSaveList", "adminEdit", "adminEditList", "adminPredicate", "adminValidate"), rules.callAll());
        assertEquals(1000, rules.maxPageSize());
        assertEquals(Set.of("cover"), rules.getLimitFields());
        assertEquals(Set.of("name"), rules.getFieldEditTriggers().keySet());
        // With get-all enabled for admins, asking for page 0 of 500 with the get-all flag returns
        // an unpaged result.
        assertTrue(rules.findPage(new Book(), 0, 500, null, null, true, null).getPageable().isUnpaged());
        rules.admin = false;
        assertEquals(List.of("userSave", "userSaveList", "userEdit", "userEditList", "adminPredicate", "userPredicate", "adminValidate", "userValidate"), rules.callAll());
        assertEquals(100, rules.maxPageSize());
        assertEquals(Set.of("cover", "price"), rules.getLimitFields());
        assertEquals(Set.of("name", "price"), rules.getFieldEditTriggers().keySet());
        // Users keep paging, and the size of 500 is cut to the user maximum of 100.
        assertEquals(100, rules.findPage(new Book(), 0, 500, null, null, true, null).getSize());
    }

    @Test
    void userSeesNoPriceAndCannotFilterByIt() throws Exception {
        long id = create("/book", "{'name':'U1','price':7}");
        // Price is a user limit field, so the user's price filter is ignored and U1 still matches
        // price 1. The admin sees 7.0, and the same filter finds nothing.
        MockHttpServletRequestBuilder byPrice = get("/book").param("name", "U1").param("price", "1");
        assertTrue(asUser(get("/book/" + id)).isNull("price"));
        assertEquals(1, asUser(byPrice).getInt("totalElements"));
        assertEquals(7.0, sendForObject(get("/book/" + id), null).getDouble("price"));
        assertEquals(0, sendForObject(byPrice, null).getInt("totalElements"));
    }

    private JSONObject asUser(MockHttpServletRequestBuilder request) throws Exception {
        // Sent without the role header, so BookController treats the caller as a plain user.
        return JSONUtil.parseObj(mvc.perform(request).andReturn().getResponse().getContentAsString(StandardCharsets.UTF_8));
    }
}
