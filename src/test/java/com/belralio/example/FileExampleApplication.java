/*
 * A REST controller under /file/{type}. Each endpoint turns the {type} segment into a FileRequest
 * through the factory and forwards its arguments unchanged, returning what the backend returns.
 * Before any request, startCloudStub registers the three configured clouds' access keys and
 * buckets with CloudStub. Chunk uploads need a round trip: tags returned by /chunk must be posted
 * back as a JSON list to /merge.
 */
package com.belralio.example;

import cloudstub.CloudStub;
import com.belralio.file.FileConfig;
import com.belralio.file.config.AliyunFileConfig;
import com.belralio.file.config.QiniuyunFileConfig;
import com.belralio.file.config.TencentyunFileConfig;
import com.belralio.file.constants.enums.FileRequestTypeEnum;
import com.belralio.file.model.FileChunkTag;
import com.belralio.file.model.FileUploadResponse;
import com.belralio.file.request.FileRequest;
import com.belralio.file.request.FileRequestFactory;

import java.util.List;

import javax.servlet.http.HttpServletResponse;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.SpringApplication;
import org.springframework.boot.autoconfigure.SpringBootApplication;
import org.springframework.context.annotation.Import;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;
import org.springframework.web.multipart.MultipartFile;

/**
 * 示例应用：一个嵌入文件模块的后端，每个接口交给 {type} 对应的 FileRequest
 */
@SpringBootApplication
@Import(FileConfig.class)
@RestController
@RequestMapping("/file/{type}")
public class FileExampleApplication {

    public static void main(String[] args) {
        SpringApplication.run(FileExampleApplication.class, args);
    }

    /**
     * 启动云存储替身（stubs/），放行这里配置的三个云的密钥和存储桶
     */
    @Autowired
    void startCloudStub(AliyunFileConfig aliyun, QiniuyunFileConfig qiniuyun, TencentyunFileConfig tencentyun) {
        // Spring calls this @Autowired method once while creating the controller, so the buckets
        // exist before any test runs. CloudStub starts its server on the first of these three
        // calls and only registers on the other two.
        CloudStub.serve("oss", aliyun.getAccessKey(), aliyun.getBuketName());
        CloudStub.serve("kodo", qiniuyun.getAccessKey(), qiniuyun.getBuketName());
        CloudStub.serve("cos", tencentyun.getAccessKey(), tencentyun.getBuketName());
    }

    private FileRequest request(String type) {
        // The factory is reached statically on every call. getType matches names in any case and
        // throws IllegalArgumentException for unknown or null names, as FileExampleApplicationTest
        // shows.
        return FileRequestFactory.getInstance().getFileRequest(FileRequestTypeEnum.getType(type));
    }

    @PostMapping("/upload")
    public FileUploadResponse upload(@PathVariable String type, @RequestParam MultipartFile file) {
        return request(type).upload(file);
    }

    @PostMapping("/chunk")
    public FileChunkTag uploadByChunk(@PathVariable String type, @RequestParam String fileId,
        @RequestParam MultipartFile file, @RequestParam Integer chunkNumber, @RequestParam Long chunkSize,
        @RequestParam Integer totalChunks) {
        // The returned tag is the client's receipt; for the cloud backends, all chunks of one
        // fileId share its key and uploadId.
        return request(type).uploadByChunk(fileId, file, chunkNumber, chunkSize, totalChunks);
    }

    @PostMapping("/merge")
    public String mergeChunk(@PathVariable String type, @RequestBody List<FileChunkTag> tags) {
        // The body is the JSON array of tags collected from /chunk.
        return request(type).mergeChunk(tags);
    }

    @GetMapping("/sign")
    public String authorizationFilURL(@PathVariable String type, @RequestParam String url) {
        // For the local backend, the tests show the URL comes back unchanged; the cloud backends
        // add a signature.
        return request(type).authorizationFilURL(url);
    }

    @PostMapping("/download")
    public void downloadByPost(@PathVariable String type, @RequestParam String url, HttpServletResponse response) {
        // The backend writes the file straight into the servlet response, so the method returns
        // nothing for Spring to serialize.
        request(type).downloadByPost(response, url);
    }

    @GetMapping("/download")
    public void downloadByGet(@PathVariable String type, @RequestParam String url, HttpServletResponse response) {
        request(type).downloadByGet(response, url);
    }

    @PostMapping("/delete")
    public boolean delete(@PathVariable String type, @RequestParam String path) {
        // The meaning of path depends on the backend: a file path for the local backend, an object
        // key for the clouds.
        return request(type).delete(path);
    }

    @PostMapping("/delete-batch")
    public boolean deleteBatch(@PathVariable String type, @RequestBody List<String> paths) {
        // For the local backend, this gives false if any path lies outside the folder, even though
        // the inside ones are still removed.
        return request(type).deleteBatch(paths);
    }
}
