/*
 * Tests upload, download and template export on the book endpoints. Upload puts a file under the
 * temp upload path, in a folder named after the entity's type name. Saving a book that names that
 * file as its cover moves it to the upload path. Download serves only a file that the given row
 * lists, and refuses names that leave the folder.
 */
package io.gitee.oneMiku.mikumvc.example;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.multipart;

import io.gitee.oneMiku.mikumvc.controller.FileController;
import io.gitee.oneMiku.mikumvc.example.entity.Book;
import io.gitee.oneMiku.mikumvc.example.repository.BookRepository;

import java.io.File;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.mock.web.MockMultipartFile;

/**
 * 上传、下载（FileController）与模板导出（ExportTemplateController）
 */
class FileControllerTest extends ExampleTest {
    @Autowired
    private BookRepository bookRepository;

    private String upload(String content) throws Exception {
        // The response body is the stored file name, which keeps the .txt extension.
        return send(multipart("/book/upload").file(new MockMultipartFile("file", "cover.txt", "text/plain", content.getBytes())), null);
    }

    @Test
    void uploadStoresInTempAndSaveMovesToUpload() throws Exception {
        String name = upload("cover");
        assertTrue(name.endsWith(".txt"));
        File temp = new File(FileController.getTempUploadPath(), Book.class.getTypeName() + "/" + name);
        assertTrue(temp.exists());
        // Saving the row is what moves the file from the temp folder to the upload folder.
        create("/book", "{'name':'F1','cover':'" + name + "'}");
        assertFalse(temp.exists());
        assertTrue(new File(FileController.getUploadPath(), Book.class.getTypeName() + "/" + name).exists());
        MockMultipartFile file = new MockMultipartFile("file", "a.txt", "text/plain", "x".getBytes());
        // Author has no file support, and an upload with zero bytes counts as no file at all.
        assertEquals("该实体不支持文件操作", error(multipart("/author/upload").file(file), null).getMessage());
        MockMultipartFile empty = new MockMultipartFile("file", "a.txt", "text/plain", new byte[0]);
        assertEquals("未添加上传文件", error(multipart("/book/upload").file(empty), null).getMessage());
    }

    @Test
    void downloadGivesOnlyListedFilesInsideTheFolder() throws Exception {
        String name = upload("hello");
        long id = create("/book", "{'name':'F2','cover':'" + name + "'}");
        assertEquals("hello", send(get("/book/download").param("id", String.valueOf(id)).param("fileName", name), null));
        String other = upload("other");
        create("/book", "{'name':'F2 other','cover':'" + other + "'}");
        // The other file exists on disk but belongs to another row, so asking for it through the
        // first row fails.
        assertEquals("目标文件不存在", error(get("/book/download").param("id", String.valueOf(id)).param("fileName", other), null).getMessage());
        // Saved straight through the repository, bypassing the controller's save, so that a cover
        // containing .. can be stored.
        Book escaping = new Book();
        escaping.setFlag(true);
        escaping.setCover("../escape.txt");
        long escapingId = bookRepository.save(escaping).getId();
        assertEquals("文件名不合法", error(get("/book/download").param("id", String.valueOf(escapingId)).param("fileName", "../escape.txt"), null).getMessage());
    }

    @Test
    void exportFillsTheTemplate() throws Exception {
        long id = create("/book", "{'name':'F3 Family','price':9.5}");
        // Template 1 writes the id, name and price into labelled lines and leaves a blank for each
        // field with no value. Template 2 has no file.
        assertEquals("编号：" + id + "\n书名：F3 Family\n价格：9.5\n价格说明：\n出版社：\n", send(get("/book/export/1").param("id", String.valueOf(id)), null));
        assertEquals("目标模板文件不存在，请联系管理员", error(get("/book/export/2").param("id", String.valueOf(id)), null).getMessage());
        assertEquals("目标对象不存在", error(get("/book/export/1").param("id", "987654"), null).getMessage());
    }
}
