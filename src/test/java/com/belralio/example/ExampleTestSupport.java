/*
 * A shared base for the integration tests. The annotation boots FileExampleApplication on the
 * fixed port 18080 and points file.local.endpoint at it, so local file URLs resolve against the
 * running app. The static helpers build backends, multipart files and chunk slices for subclasses.
 */
package com.belralio.example;

import com.belralio.file.constants.enums.FileRequestTypeEnum;
import com.belralio.file.request.FileRequest;
import com.belralio.file.request.FileRequestFactory;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;

import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.mock.web.MockHttpServletResponse;
import org.springframework.mock.web.MockMultipartFile;

/**
 * Boots the example application once (with the cloud stand-in) for every test that extends it.
 */
@SpringBootTest(classes = FileExampleApplication.class, webEnvironment = SpringBootTest.WebEnvironment.DEFINED_PORT,
    properties = {"server.port=18080", "file.local.endpoint=http://localhost:18080"})
public abstract class ExampleTestSupport {

    protected static FileRequest request(FileRequestTypeEnum type) {
        return FileRequestFactory.getInstance().getFileRequest(type);
    }

    protected static MockMultipartFile file(String name, byte[] bytes) {
        // The part name "file" matches the @RequestParam name of the example's upload endpoints.
        // No content type is given.
        return new MockMultipartFile("file", name, null, bytes);
    }

    protected static byte[] bytes(String text) {
        return text.getBytes(StandardCharsets.UTF_8);
    }

    protected static byte[] part(byte[] data, int number, int size) {
        // Chunk numbers start at 1. For 19 bytes with size 7, part 3 is copyOfRange(data, 14,
        // min(19, 21)), which is the five-byte tail.
        return Arrays.copyOfRange(data, (number - 1) * size, Math.min(data.length, number * size));
    }

    protected static MockHttpServletResponse downloadByPost(FileRequest request, String url) {
        // A fresh mock response per call lets tests read the written bytes and headers afterwards.
        MockHttpServletResponse response = new MockHttpServletResponse();
        request.downloadByPost(response, url);
        return response;
    }

    protected static MockHttpServletResponse downloadByGet(FileRequest request, String url) {
        MockHttpServletResponse response = new MockHttpServletResponse();
        request.downloadByGet(response, url);
        return response;
    }
}
