/*
 * Tests reading over HTTP: paged lookup with filters and sorting, single lookup, a count or sum
 * for each filter, and the read-only view endpoints. A filter is a field name, optionally followed
 * by a dash and an operator suffix, and a dotted path crosses a relation. Parameters with an
 * underscore prefix control paging and order. Each test seeds rows under its own prefix so data
 * from other tests does not leak into its counts.
 */
package io.gitee.oneMiku.mikumvc.example;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.delete;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.post;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.put;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.status;

import cn.hutool.json.JSONArray;
import cn.hutool.json.JSONObject;
import cn.hutool.json.JSONUtil;

import java.util.List;

import org.junit.jupiter.api.Test;

/**
 * 查询、统计与只读视图（ReadController、StatisticalController、ViewController、JpaUtil）
 */
class ReadControllerTest extends ExampleTest {

    /**
     * 创建同一前缀的四本书：a 价格1，b 价格2，c 价格3，d 无价格
     */
    private long[] books(String prefix) throws Exception {
        long author = create("/author", "{'name':'" + prefix + " author'}");
        long[] ids = new long[4];
        // The literal null gives book d no price, for the isNull and sum cases.
        String[] prices = {"1", "2", "3", "null"};
        for (int i = 0; i < 4; i++) {
            ids[i] = create("/book", "{'name':'" + prefix + " " + (char) ('a' + i) + "','price':" + prices[i] + ",'author':{'id':" + author + "}}");
        }
        return ids;
    }

    @Test
    void findPagePagesSortsAndSkipsDeletedRows() throws Exception {
        long[] ids = books("Q1");
        // Deleting d leaves three live rows.
        send(post("/book/" + ids[3]), null);
        // Pages start at 0, and the result shows 'Q1 a' sorted last. Page 1 of size 2 therefore
        // holds only that row, while totalElements still counts all three.
        JSONObject page = sendForObject(get("/book").param("name-leftLike", "Q1").param("_pageSize", "2").param("_pageNumber", "1"), null);
        assertEquals(List.of("Q1 a"), names(page));
        assertEquals(3, page.getInt("totalElements"));
        // Filters on the author's name through the relation and sorts by price ascending, which
        // gives a, b, c.
        page = sendForObject(get("/book").param("author.name", "Q1 author").param("_orderProperties", "price").param("_orderDirections", "ASC"), null);
        assertEquals(List.of("Q1 a", "Q1 b", "Q1 c"), names(page));
        // The 1000 requested is cut to a page of 100, and the get-all flag is not honoured for
        // this controller.
        page = sendForObject(get("/book").param("_pageSize", "1000").param("_isGetAll", "true"), null);
        assertEquals(100, page.getInt("size"));
    }

    @Test
    void findPageJoinsOnlyLiveCollectionRows() throws Exception {
        long author = create("/author", "{'name':'Q2 Ba Jin'}");
        long family = create("/book", "{'name':'Q2 Family','author':{'id':" + author + "}}");
        create("/book", "{'name':'Q2 Spring','author':{'id':" + author + "}}");
        send(delete("/book/batch"), "[" + family + "]");
        // The author's only match is a deleted book, so the author must not appear. A live
        // matching book does make it appear.
        assertEquals(List.of(), names(sendForObject(get("/author").param("books.name", "Q2 Family"), null)));
        assertEquals(List.of("Q2 Ba Jin"), names(sendForObject(get("/author").param("books.name", "Q2 Spring"), null)));
        // 多个子项匹配时父项只出现一次
        create("/book", "{'name':'Q2 Spring Silkworms','author':{'id':" + author + "}}");
        // Two live books now match the prefix, yet the author counts once in both paging and
        // count.
        assertEquals(1, sendForObject(get("/author").param("books.name-leftLike", "Q2 Spring").param("_pageSize", "1"), null).getInt("totalElements"));
        assertEquals("[1]", send(post("/author/count"), "[{'books.name-leftLike':'Q2 Spring'}]"));
    }

    @Test
    void findOneReturnsLiveRowOrNothing() throws Exception {
        long[] ids = books("Q3");
        assertEquals("Q3 a", sendForObject(get("/book/" + ids[0]), null).getStr("name"));
        send(post("/book/" + ids[0]), null);
        // A deleted row gives an empty body rather than an error.
        assertEquals("", send(get("/book/" + ids[0]), null));
    }

    @Test
    void countAppliesEverySuffix() throws Exception {
        long[] ids = books("Q4");
        // Each case is ANDed with the Q4 prefix. With prices 1, 2, 3 and null, price-greaterThan 1
        // counts 2, and the null-price book matches no comparison. All rows were created now, so
        // lessThan 2000 gives 0. Both date formats must parse.
        Object[][] cases = {
                {"name", "Q4 a", 1}, {"name-not", "Q4 a", 3}, {"name-like", "4 b", 1}, {"name-rightLike", " c", 1},
                {"name-notLike", "4 b", 3}, {"name-notLeftLike", "Q4 a", 3}, {"name-notRightLike", " c", 3},
                {"price-greaterThan", "1", 2}, {"price-lessThan", "3", 2}, {"price-greaterThanOrEqual", "2", 2},
                {"price-lessThanOrEqual", "2", 2}, {"createdDate-lessThan", "2000-01-01", 0},
                {"createdDate-greaterThanOrEqual", "2000-01-01 00:00:00", 4}, {"id-in", ids[0] + "," + ids[1], 2},
                {"id-notIn", String.valueOf(ids[0]), 3}, {"price-isNull", "true", 1}, {"price-isNull", "false", 3},
                {"author.name", "Q4 author", 4}, {"author.name", "nobody", 0}};
        JSONArray body = new JSONArray();
        for (Object[] c : cases) {
            body.add(JSONUtil.createObj().set("name-leftLike", "Q4").set((String) c[0], c[1]));
        }
        // One count comes back for each filter object, in request order.
        List<Long> counts = JSONUtil.parseArray(send(post("/book/count"), body.toString())).toList(Long.class);
        for (int i = 0; i < cases.length; i++) {
            assertEquals(((Integer) cases[i][2]).longValue(), counts.get(i), cases[i][0] + "=" + cases[i][1]);
        }
    }

    @Test
    void sumAddsFieldsOfEachFilter() throws Exception {
        books("Q5");
        // The null price adds nothing: 1+2+3 = 6 for the prefix, and 2 for Q5 b alone.
        JSONArray sums = JSONUtil.parseArray(send(post("/book/sum?fieldList=price"), "[{'name-leftLike':'Q5'},{'name':'Q5 b'}]"));
        assertEquals(6.0, sums.getJSONObject(0).getDouble("price"));
        assertEquals(2.0, sums.getJSONObject(1).getDouble("price"));
    }

    @Test
    void viewOnlyReads() throws Exception {
        long[] ids = books("Q6");
        assertEquals("Q6 b", sendForObject(get("/bookView/" + ids[1]), null).getStr("name"));
        assertEquals(List.of("Q6 a"), names(sendForObject(get("/bookView").param("name", "Q6 a"), null)));
        assertEquals("[4]", send(post("/bookView/count"), "[{'name-leftLike':'Q6'}]"));
        assertEquals(6.0, JSONUtil.parseArray(send(post("/bookView/sum?fieldList=price"), "[{'name-leftLike':'Q6'}]")).getJSONObject(0).getDouble("price"));
        // The view exposes no write mappings, so POST, PUT and DELETE answer 405.
        mvc.perform(post("/bookView").contentType("application/json").content("{}")).andExpect(status().isMethodNotAllowed());
        mvc.perform(put("/bookView/" + ids[1]).contentType("application/json").content("{}")).andExpect(status().isMethodNotAllowed());
        mvc.perform(delete("/bookView/batch").contentType("application/json").content("[]")).andExpect(status().isMethodNotAllowed());
    }
}
