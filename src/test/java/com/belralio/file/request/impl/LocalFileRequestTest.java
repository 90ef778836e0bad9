/*
 * Runs the local-disk backend end to end, both over real HTTP against the example on port 18080
 * and by direct calls. It covers typed uploads, chunked and random-access uploads and merging, URL
 * and path downloads, and deletion confined to the configured folder. Files are checked on disk
 * under file.local.folder, whose value the tests use as a literal path prefix.
 */
package com.belralio.file.request.impl;

import static org.assertj.core.api.Assertions.assertThat;
import static org.assertj.core.api.Assertions.assertThatThrownBy;

import com.belralio.example.ExampleTestSupport;
import com.belralio.file.constants.enums.FileRequestTypeEnum;
import com.belralio.file.exception.FileException;
import com.belralio.file.model.FileChunkTag;
import com.belralio.file.model.FileUploadResponse;
import com.belralio.file.request.FileRequest;
import com.belralio.file.utils.FileUtils;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.boot.test.web.client.TestRestTemplate;
import org.springframework.core.io.ByteArrayResource;
import org.springframework.mock.web.MockHttpServletResponse;
import org.springframework.util.LinkedMultiValueMap;

class LocalFileRequestTest extends ExampleTestSupport {

    /**
     * Content is only compared back; the .png name is what matters.
     */
    private static final byte[] PNG = {(byte) 0x89, 'P', 'N', 'G', 13, 10, 26, 10, 1, 2, 3};

    private FileRequest local;

    @Value("${file.local.folder}")
    private String folder;

    @BeforeEach
    void local() {
        // A fresh lookup before each test; the factory decides whether the instance is shared.
        local = request(FileRequestTypeEnum.LOCAL);
    }

    @Test
    void uploadThroughTheExampleStoresTheFileAndServesItsUrl() throws Exception {
        LinkedMultiValueMap<String, Object> form = new LinkedMultiValueMap<>();
        // A ByteArrayResource has no file name of its own, so without this override the part would
        // carry no name, and the backend needs the name's extension.
        form.add("file", new ByteArrayResource(PNG) {
            @Override
            public String getFilename() {
                return "logo.png";
            }
        });
        TestRestTemplate http = new TestRestTemplate();
        // A real multipart POST to the running example, going through the controller rather than a
        // direct call.
        FileUploadResponse png = http.postForObject("http://localhost:18080/file/local/upload", form,
            FileUploadResponse.class);
        // Pattern.quote keeps any special characters in the folder path literal.
        assertThat(png.getFilePath()).matches(java.util.regex.Pattern.quote(folder) + "image/\\d{4}/\\d{2}/\\d{2}/\\d+\\.png");
        assertThat(Files.readAllBytes(Paths.get(png.getFilePath()))).isEqualTo(PNG);
        assertThat(png.getFileUrl()).startsWith("http://localhost:18080/image/");
        // The returned URL is served by the same running app, so fetching it returns the stored
        // bytes.
        assertThat(http.getForObject(png.getFileUrl(), byte[].class)).isEqualTo(PNG);

        // A .txt file lands in document/.
        assertThat(local.upload(file("notes.txt", bytes("hi"))).getFilePath()).startsWith(folder + "document/");
        assertThatThrownBy(() -> local.upload(file("run.exe", PNG))).hasMessage("当前上传文件的格式不支持");
        // A name with no extension is refused.
        assertThatThrownBy(() -> local.upload(file("README", PNG))).isInstanceOf(FileException.class);
    }

    @Test
    void chunksMergeIntoOneFileAndAreRemoved() throws Exception {
        byte[] data = new byte[2500];
        // A fixed seed makes the 2500 bytes repeatable; they go out as chunks of 1000, 1000 and
        // 500.
        new java.util.Random(7).nextBytes(data);
        List<FileChunkTag> tags = new ArrayList<>();
        for (int n = 1; n <= 3; n++) {
            // The fileId differs per upload, so chunk files of two uploads of the same name do not
            // collide.
            tags.add(local.uploadByChunk("local-chunks", file("big.zip", part(data, n, 1000)), n, 1000L, 3));
            // another upload of a file with the same name, in progress at the same time
            local.uploadByChunk("local-other", file("big.zip", bytes("other")), n, 1000L, 3);
        }
        // The key is folder + "temp/" + fileId + "-" + name + "-chunk" plus the five-digit chunk
        // number.
        assertThat(tags.get(0).getKey()).isEqualTo(folder + "temp/local-chunks-big.zip-chunk00001");
        // The merged file goes to compact/, and every chunk file is deleted afterwards.
        String merged = local.mergeChunk(tags);
        assertThat(merged).startsWith(folder + "compact/");
        assertThat(Files.readAllBytes(Paths.get(merged))).isEqualTo(data);
        assertThat(tags).allSatisfy(tag -> assertThat(new File(tag.getKey())).doesNotExist());

        FileChunkTag single = local.uploadByChunk("local-single", file("one.txt", bytes("x")), 1, 1L, 1);
        // With a single chunk, merging answers that chunk's own key; no copy is checked for.
        assertThat(local.mergeChunk(Arrays.asList(single))).isEqualTo(single.getKey());

        // a chunk that is missing fails the merge, and the chunks that were sent stay
        FileChunkTag first = local.uploadByChunk("local-missing", file("m.zip", bytes("m")), 1, 1L, 2);
        // A tag naming a chunk file that was never written.
        FileChunkTag missing = new FileChunkTag();
        missing.setKey(first.getKey().replace("chunk00001", "chunk00002"));
        assertThatThrownBy(() -> local.mergeChunk(Arrays.asList(first, missing))).isInstanceOf(FileException.class);
        assertThat(new File(first.getKey())).exists();
    }

    @Test
    void randomAccessChunksLandAtTheirOffsetsInOneFile() throws Exception {
        // The 21 bytes are cut into chunks of 8, 8 and 5, sent in the order 3, 1, 2. Each chunk is
        // written at offset (n - 1) * 8, so chunk 3 lands at byte 16 first.
        byte[] data = bytes("0123456789abcdefghij-");
        List<FileChunkTag> tags = new ArrayList<>();
        for (int n : new int[] {3, 1, 2}) {
            FileChunkTag tag = new FileChunkTag();
            // This method is only on LocalFileRequest and returns a file path, so the test builds
            // the tag itself.
            tag.setKey(((LocalFileRequest) local).uploadByChunkByRandomAccessFile("local-raf",
                file("r.txt", part(data, n, 8)), n, 8L));
            tags.add(tag);
        }
        String merged = local.mergeChunk(tags);
        // Merging answers the file that the random-access writes filled.
        assertThat(merged).isEqualTo(tags.get(2).getKey());
        assertThat(Files.readAllBytes(Paths.get(merged))).isEqualTo(data);
    }

    @Test
    void signedUrlIsTheUrlAndDownloadsByGet() {
        String url = local.upload(file("pic.png", PNG)).getFileUrl();
        // Local URLs need no signing, so the URL comes back unchanged.
        assertThat(local.authorizationFilURL(url)).isEqualTo(url);
        assertThat(downloadByGet(local, url).getContentAsByteArray()).isEqualTo(PNG);
    }

    @Test
    void downloadByPostSendsTheStoredFileAndRefusesOthers() {
        String path = local.upload(file("d.txt", bytes("download me"))).getFilePath();
        // POST downloads take the stored file path, not the URL.
        MockHttpServletResponse response = downloadByPost(local, path);
        assertThat(response.getContentAsByteArray()).isEqualTo(bytes("download me"));
        assertThat(response.getContentType()).isEqualTo("application/octet-stream");
        assertThat(response.getHeader("Content-Disposition"))
            .isEqualTo("attachment; filename=" + FileUtils.getFilename(path));
        // A path that climbs out of the folder with "../" is refused before the file is looked up.
        assertThatThrownBy(() -> downloadByPost(local, folder + "../secret.txt")).hasMessage("文件路径非法");
        assertThatThrownBy(() -> downloadByPost(local, folder + "document/none.txt")).hasMessage("文件不存在");
        // Disallowed extensions are refused on download as well as on upload.
        assertThatThrownBy(() -> downloadByPost(local, folder + "x.exe")).hasMessage("当前上传文件的格式不支持");
    }

    @Test
    void deleteRemovesFilesInsideTheFolderOnly() throws Exception {
        String one = local.upload(file("a.txt", bytes("a"))).getFilePath();
        assertThat(local.delete(one)).isTrue();
        assertThat(new File(one)).doesNotExist();

        String two = local.upload(file("b.md", bytes("b"))).getFilePath();
        // Written beside the folder, not in it, for example folder/../outside.txt.
        File outside = Files.write(Paths.get(folder, "..", "outside.txt"), bytes("keep")).toFile();
        // The batch answers false because one path is outside the folder, yet the file inside is
        // still deleted and the outside one kept.
        assertThat(local.deleteBatch(Arrays.asList(two, outside.getPath()))).isFalse();
        assertThat(new File(two)).doesNotExist();
        assertThat(outside).exists();
    }
}
