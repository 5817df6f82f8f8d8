/*
 * Base class for the example tests. It boots the whole application with MockMvc and sends every
 * request through send, which rewrites single quotes in a JSON body to double quotes and adds the
 * admin role header. The other helpers build on send to parse an object, read a created id, list
 * the row names of a page, or capture a failure.
 */
package io.gitee.oneMiku.mikumvc.example;

import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.post;

import cn.hutool.json.JSONObject;
import cn.hutool.json.JSONUtil;

import jakarta.servlet.ServletException;

import java.nio.charset.StandardCharsets;
import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.autoconfigure.web.servlet.AutoConfigureMockMvc;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.http.MediaType;
import org.springframework.test.web.servlet.MockMvc;
import org.springframework.test.web.servlet.request.MockHttpServletRequestBuilder;

/**
 * 通过 HTTP 调用示例应用的测试基类；请求体中的单引号按双引号发送，带 role: admin 请求头
 */
@SpringBootTest
@AutoConfigureMockMvc
public abstract class ExampleTest {
    @Autowired
    protected MockMvc mvc;

    protected String send(MockHttpServletRequestBuilder request, String body) throws Exception {
        if (body != null) {
            // Every single quote is replaced, so a value in a test body cannot contain an
            // apostrophe.
            request.contentType(MediaType.APPLICATION_JSON).content(body.replace('\'', '"'));
        }
        // The body is read as UTF-8 so that the Chinese names and messages compare correctly.
        return mvc.perform(request.header("role", "admin")).andReturn().getResponse().getContentAsString(StandardCharsets.UTF_8);
    }

    protected JSONObject sendForObject(MockHttpServletRequestBuilder request, String body) throws Exception {
        return JSONUtil.parseObj(send(request, body));
    }

    /**
     * 创建实体并返回其 id
     */
    protected long create(String url, String body) throws Exception {
        return sendForObject(post(url), body).getLong("id");
    }

    /**
     * 分页结果中各行的名字
     */
    protected List<String> names(JSONObject page) {
        // Expects a page with a content array whose rows each have a name.
        return page.getJSONArray("content").stream().map(row -> ((JSONObject) row).getStr("name")).toList();
    }

    /**
     * 请求失败时抛出的异常
     */
    protected Throwable error(MockHttpServletRequestBuilder request, String body) {
        // An exception the app does not handle reaches MockMvc wrapped in a ServletException. The
        // cause is the exception the controller threw.
        return assertThrows(ServletException.class, () -> send(request, body)).getCause();
    }
}
