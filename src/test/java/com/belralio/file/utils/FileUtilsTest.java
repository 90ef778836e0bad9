/*
 * Tests the static helpers directly, with no Spring context. Files are split into numbered chunks
 * and merged in list order. Extensions are checked against an allowed list and mapped to a
 * category folder. New names, file names, directories and local URLs are cut from paths. URLs are
 * encoded and cut, images are recognized, and a counter alternates. Each test works in its own
 * JUnit temporary directory.
 */
package com.belralio.file.utils;

import static org.assertj.core.api.Assertions.assertThat;
import static org.assertj.core.api.Assertions.assertThatThrownBy;

import com.belralio.file.exception.FileException;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.List;
import java.util.stream.IntStream;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class FileUtilsTest {

    /**
     * The allowed extensions: png maps to image/, txt to document/ and bin to other/.
     */
    private static final List<String> TYPES = Arrays.asList("png", "txt", "bin");

    @TempDir
    Path dir;

    private String path(String name) {
        return dir.toString() + "/" + name;
    }

    @Test
    void splitterSplitsMergesInListOrderAndDeletesChunks() throws Exception {
        Files.write(dir.resolve("a.bin"), "abcdefghij".getBytes(StandardCharsets.UTF_8));
        // The 10 bytes in chunks of 4 give a.bin-chunk00000 "abcd", 00001 "efgh" and 00002 "ij".
        // Numbering starts at 0, and the chunks are written beside the source.
        FileSplitter.splitFile(4, path("a.bin"));
        assertThat(Files.readAllLines(dir.resolve("a.bin-chunk00002"))).containsExactly("ij");
        Files.createDirectory(dir.resolve("out"));
        // Writes the chunks into the given directory under the given name: 10 bytes by 6 give
        // "012345" and then "6789".
        FileSplitter.splitStream(6, new ByteArrayInputStream("0123456789".getBytes(StandardCharsets.UTF_8)),
            path("out/"), "s.bin");
        assertThat(dir.resolve("out/s.bin-chunk00001")).hasContent("6789");

        List<String> chunks = Arrays.asList(path("a.bin-chunk00002"), path("a.bin-chunk00000"));
        // Merging follows the list, not the chunk numbers, giving "ij" + "abcd". The missing
        // directory m/ is created.
        FileSplitter.mergeFileChunk(path("m/merged.bin"), chunks);
        assertThat(dir.resolve("m/merged.bin")).hasContent("ijabcd");
        FileSplitter.deleteFileChunk(chunks);
        assertThat(dir.resolve("a.bin-chunk00000")).doesNotExist();
        // Deleting chunks that are already gone fails instead of being ignored.
        assertThatThrownBy(() -> FileSplitter.deleteFileChunk(chunks)).hasMessageContaining("不存在");
        assertThatThrownBy(() -> FileSplitter.splitFile(4, path("none.bin"))).hasMessage("文件不存在");
    }

    @Test
    void checkerGivesTheCategoryOfAListedType() {
        // Only the extension counts; the directories before it are ignored.
        assertThat(FileChecker.checkFileTypeAndGetCategory(TYPES, "D:/x/a.png")).isEqualTo("image/");
        assertThat(FileChecker.checkFileTypeAndGetCategory(TYPES, "a.bin")).isEqualTo("other/");
        // A blank name is refused before the list is looked at.
        assertThatThrownBy(() -> FileChecker.checkFileTypeAndGetCategory(TYPES, " ")).hasMessage("文件不能为空");
        // A null list is reported as missing configuration.
        assertThatThrownBy(() -> FileChecker.checkFileTypeAndGetCategory(null, "a.png"))
            .hasMessage("配置文件中缺少type属性");
        // Matching is case-sensitive: "PNG" is refused although "png" is listed.
        assertThatThrownBy(() -> FileChecker.checkFileTypeAndGetCategory(TYPES, "a.PNG"))
            .hasMessage("当前上传文件的格式不支持");
    }

    @Test
    void fileUtilsNamesAndCutsPaths() throws Exception {
        assertThat(FileUtils.getNewFilename(TYPES, "a.txt")).matches("document/\\d{4}/\\d{2}/\\d{2}/\\d+\\.txt");
        // The prefix is put in front of the category.
        assertThat(FileUtils.getNewFilename(TYPES, "docs/", "a.png")).matches("docs/image/\\d{4}/\\d{2}/\\d{2}/\\d+\\.png");
        // A blank prefix is dropped.
        assertThat(FileUtils.getNewFilename(TYPES, " ", "a.png")).startsWith("image/");
        // names made in the same millisecond differ
        assertThat(IntStream.range(0, 100).mapToObj(i -> FileUtils.getNewFilename(TYPES, "a.txt")).distinct()).hasSize(100);
        // Only the text after the last dot counts.
        assertThat(FileUtils.getFileExtension("a.tar.gz")).isEqualTo("gz");
        // A trailing dot leaves an empty extension, which throws.
        assertThatThrownBy(() -> FileUtils.getFileExtension("a.")).isInstanceOf(FileException.class);
        assertThat(FileUtils.getFilename("D:/a/b.zip")).isEqualTo("b.zip");
        // getFilename needs a "/" in the path.
        assertThatThrownBy(() -> FileUtils.getFilename("b.zip")).hasMessage("获取文件名失败");
        assertThat(FileUtils.getFileDirectory("D:/a/b.zip")).isEqualTo("D:/a/");
        // A path ending in "/" has no file part, so getFileDirectory throws.
        assertThatThrownBy(() -> FileUtils.getFileDirectory("D:/a/")).hasMessage("获取文件目录失败");
        // Only the trailing "-chunk" plus digits is removed; the hyphen in "a-b" stays.
        assertThat(FileUtils.getFilePathFromChunkPath("D:/a-b/c.zip-chunk00003")).isEqualTo("D:/a-b/c.zip");
        // Everything up to and including "/static" is removed; a path without it comes back
        // unchanged.
        assertThat(FileUtils.getLocalFileUrl("/srv/static/img/a.png")).isEqualTo("/img/a.png");
        assertThat(FileUtils.getLocalFileUrl("/srv/a.png")).isEqualTo("/srv/a.png");

        Files.write(dir.resolve("src.txt"), "copy".getBytes(StandardCharsets.UTF_8));
        // Creates the missing parent directory sub/ as well as the file.
        FileUtils.createFile(new File(path("sub/dst.txt")));
        FileUtils.copyFile(path("src.txt"), path("sub/dst.txt"));
        assertThat(dir.resolve("sub/dst.txt")).hasContent("copy");
        // callers that create the same new file at the same time all succeed
        IntStream.range(0, 100).forEach(r -> IntStream.range(0, 4).parallel()
            .forEach(i -> FileUtils.createFile(new File(path(r + "/x/same.txt")))));
    }

    @Test
    void urlUtilsEncodeAndCutUrls() {
        // A space becomes %20, not "+", and "*", "/", "~" and "+" are all percent-encoded.
        assertThat(FileUrlUtils.encodeUrl("a b*c/d~+")).isEqualTo("a%20b%2Ac%2Fd%7E%2B");
        assertThat(FileUrlUtils.decodeUrl("a%20b%2Fc")).isEqualTo("a b/c");
        // The region is the host label after "cos.".
        assertThat(FileUrlUtils.getRegionFromEndpoint("https://cos.ap-test.myqcloud.com")).isEqualTo("ap-test");
        assertThat(FileUrlUtils.getFilePathFromFileUrl("https://b.oss.example.com/image/a.png")).isEqualTo("image/a.png");
        // The host is dropped whatever the domain, leaving the path.
        assertThat(FileUrlUtils.getFilePathFromFileUrl("https://cdn.example.cn/image/a.png")).isEqualTo("image/a.png");
        assertThat(FileUrlUtils.getFileNameFromFileUrl("https://h.com/image/a.png")).isEqualTo("a.png");
        // The query string is ignored when the name is taken.
        assertThat(FileUrlUtils.getFileNameFromFileUrl("https://h.com/image/a.png?Expires=1&Signature=x%2Fy%3D"))
            .isEqualTo("a.png");
        // Encoded slashes in the path count as separators once decoded, so the name is still
        // "a.png".
        assertThat(FileUrlUtils.getFileNameFromFileUrl("https://h.com/image%2F2026%2Fa.png?e=1&token=k:s/t="))
            .isEqualTo("a.png");
        // Input with no "/" does not give itself back; it gives a 36-character name.
        assertThat(FileUrlUtils.getFileNameFromFileUrl("a.png")).hasSize(36);
        assertThatThrownBy(() -> FileUrlUtils.getFileNameFromFileUrl("")).hasMessage("URL不能为空");
        // The directory keeps its trailing "/".
        assertThat(FileUrlUtils.getFileDirectoryFormFileUrl("https://h.com/image/2026/a.png")).isEqualTo("image/2026/");
        // The bucket becomes the first label of the endpoint's host.
        assertThat(FileUrlUtils.spliceURL("https://oss.example.com", "b", "k/a.png"))
            .isEqualTo("https://b.oss.example.com/k/a.png");
    }

    @Test
    void imagesAreKnownByExtensionInAnyCase() {
        // Extensions match in any case here, unlike FileChecker.
        assertThat(ImageFileUtils.isImage("A.PNG")).isTrue();
        assertThat(ImageFileUtils.isImage("a.txt")).isFalse();
        assertThat(ImageFileUtils.isImage("a.unknown")).isFalse();
    }

    @Test
    void counterAlternatesZeroAndOne() {
        // The starting value depends on earlier calls to the shared counter, so only the
        // alternation is asserted.
        int first = FileCounter.getNext();
        assertThat(FileCounter.getNext()).isEqualTo(1 - first);
        assertThat(FileCounter.getNext()).isEqualTo(first);
    }
}
