/*
 * Runs every job of the Aliyun, Qiniu and Tencent backends against the in-memory CloudStub server,
 * with each test repeated per cloud through @EnumSource. Results are checked both through the
 * backend's answer and by reading CloudStub's stored objects directly. The helpers assume every
 * configured bucket is named demo-bucket and map each type to the URL prefix its upload answers
 * with.
 */
package com.belralio.file.request.impl;

import static com.belralio.file.constants.enums.FileRequestTypeEnum.ALIYUN;
import static com.belralio.file.constants.enums.FileRequestTypeEnum.QINIUYUN;
import static com.belralio.file.constants.enums.FileRequestTypeEnum.TENCENTYUN;
import static org.assertj.core.api.Assertions.assertThat;
import static org.assertj.core.api.Assertions.assertThatThrownBy;

import cloudstub.CloudStub;
import com.belralio.example.ExampleTestSupport;
import com.belralio.file.config.AliyunFileConfig;
import com.belralio.file.config.TencentyunFileConfig;
import com.belralio.file.constants.enums.FileRequestTypeEnum;
import com.belralio.file.exception.FileException;
import com.belralio.file.model.FileChunkTag;
import com.belralio.file.request.FileRequest;
import com.belralio.file.utils.FileUrlUtils;
import com.belralio.file.utils.FileUtils;
import com.belralio.file.utils.OssManager;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;
import java.util.stream.IntStream;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.EnumSource;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.mock.web.MockHttpServletResponse;

/**
 * Every job of the three cloud backends, through their SDKs and the stand-in in stubs/.
 */
class CloudFileRequestTest extends ExampleTestSupport {

    /**
     * Any bytes would do here: the tests only compare them back, and the .png name picks the
     * image/ category.
     */
    private static final byte[] PNG = {(byte) 0x89, 'P', 'N', 'G', 13, 10, 26, 10, 4, 5, 6};

    /** The stand-in's name of each cloud, and the URL prefix that its upload answers. */
    private static String cloud(FileRequestTypeEnum type) {
        // Anything that is neither ALIYUN nor QINIUYUN is treated as "cos".
        return type == ALIYUN ? "oss" : type == QINIUYUN ? "kodo" : "cos";
    }

    private static String urlPrefix(FileRequestTypeEnum type) {
        // The Tencent prefix carries no bucket in its host; see the bare URL in the
        // signed-download test.
        return type == ALIYUN ? "https://demo-bucket.oss.example.com/"
            : type == QINIUYUN ? "https://kodo.example.com/" : "https://cos.ap-test.myqcloud.com/";
    }

    private static byte[] stored(FileRequestTypeEnum type, String key) {
        // Gives null once an object is deleted, which the delete test relies on.
        return CloudStub.object(cloud(type), "demo-bucket", key);
    }

    private static String upload(FileRequestTypeEnum type, String name, byte[] bytes) {
        return FileUrlUtils.getFilePathFromFileUrl(request(type).upload(file(name, bytes)).getFileUrl());
    }

    @ParameterizedTest
    @EnumSource(names = {"ALIYUN", "QINIUYUN", "TENCENTYUN"})
    void uploadStoresTheObjectAndAnswersItsUrl(FileRequestTypeEnum type) {
        String url = request(type).upload(file("a.png", PNG)).getFileUrl();
        // The dots in the prefix are escaped so it matches literally. The key is image/ followed
        // by three numeric folders of 4, 2 and 2 digits and a numeric file name.
        assertThat(url).matches(urlPrefix(type).replace(".", "\\.") + "image/\\d{4}/\\d{2}/\\d{2}/\\d+\\.png");
        assertThat(stored(type, FileUrlUtils.getFilePathFromFileUrl(url))).isEqualTo(PNG);
        // The same rejection message comes from every backend, so the extension check runs before
        // anything is sent.
        assertThatThrownBy(() -> request(type).upload(file("a.exe", PNG))).hasMessage("当前上传文件的格式不支持");
    }

    @ParameterizedTest
    @EnumSource(names = {"ALIYUN", "QINIUYUN", "TENCENTYUN"})
    void chunksMergeIntoOneObject(FileRequestTypeEnum type) {
        byte[] data = bytes("first-second-third!");
        List<FileChunkTag> tags = new ArrayList<>();
        for (int n = 1; n <= 3; n++) {
            // The 19 bytes go out as chunks of 7, 7 and 5. The fileId is the enum name plus
            // "-chunks", for example "ALIYUN-chunks", so each cloud's upload stays separate.
            tags.add(request(type).uploadByChunk(type + "-chunks", file("c.txt", part(data, n, 7)), n, 7L, 3));
        }
        String key = tags.get(0).getKey();
        assertThat(tags).allSatisfy(tag -> {
            assertThat(tag.getUploadId()).isEqualTo(tags.get(0).getUploadId());
            assertThat(tag.getKey()).isEqualTo(key);
        });
        // For every cloud, merging answers the prefix plus the shared key.
        assertThat(request(type).mergeChunk(tags)).isEqualTo(urlPrefix(type) + key);
        assertThat(stored(type, key)).isEqualTo(data);

        // chunks sent at the same time share one key and one multipart upload too
        List<FileChunkTag> parallel = IntStream.rangeClosed(1, 3).parallel()
            .mapToObj(n -> request(type).uploadByChunk(type + "-parallel", file("c.txt", part(data, n, 7)), n, 7L, 3))
            .collect(Collectors.toList());
        // The merge answers a URL, which is cut back to a key before the stored object is read.
        assertThat(stored(type, FileUrlUtils.getFilePathFromFileUrl(request(type).mergeChunk(parallel)))).isEqualTo(data);
    }

    @ParameterizedTest
    @EnumSource(names = {"ALIYUN", "QINIUYUN", "TENCENTYUN"})
    void signedUrlDownloadsByGetWhileTheBareUrlIsRefused(FileRequestTypeEnum type) {
        String key = upload(type, "s.png", PNG);
        // Signing is given the URL the upload answered, not the key.
        String signed = request(type).authorizationFilURL(urlPrefix(type) + key);
        MockHttpServletResponse response = downloadByGet(request(type), signed);
        assertThat(response.getContentAsByteArray()).isEqualTo(PNG);
        // The attachment file name is the last segment of the key.
        assertThat(response.getHeader("Content-Disposition"))
            .isEqualTo("attachment; filename=" + FileUtils.getFilename(key));
        // For Tencent, the bucket is put in the host, since CloudStub routes COS requests only by
        // <bucket>.cos.ap-test.myqcloud.com. Without a signature, the request is refused, and the
        // refusal reaches the caller as a FileException.
        String bare = type == TENCENTYUN ? "https://demo-bucket.cos.ap-test.myqcloud.com/" : urlPrefix(type);
        assertThatThrownBy(() -> downloadByGet(request(type), bare + key)).isInstanceOf(FileException.class);
    }

    @ParameterizedTest
    @EnumSource(names = {"ALIYUN", "QINIUYUN", "TENCENTYUN"})
    void downloadByPostSendsTheObjectOrFails(FileRequestTypeEnum type) {
        String key = upload(type, "d.txt", bytes("cloud download"));
        // Tencent takes the object key, the others the URL that the upload answered.
        String prefix = type == TENCENTYUN ? "" : urlPrefix(type);
        MockHttpServletResponse response = downloadByPost(request(type), prefix + key);
        assertThat(response.getContentAsByteArray()).isEqualTo(bytes("cloud download"));
        assertThat(response.getHeader("Content-Disposition"))
            .isEqualTo("attachment; filename=" + FileUtils.getFilename(key));
        // No exception type is checked; this only asserts that a missing object throws something.
        assertThatThrownBy(() -> downloadByPost(request(type), prefix + "document/none.txt"));
    }

    @ParameterizedTest
    @EnumSource(names = {"ALIYUN", "QINIUYUN", "TENCENTYUN"})
    void deleteRemovesOneObjectOrABatch(FileRequestTypeEnum type) {
        String one = upload(type, "1.txt", bytes("1"));
        // delete answers true, and the object is then gone from the store.
        assertThat(request(type).delete(one)).isTrue();
        assertThat(stored(type, one)).isNull();
        List<String> batch = Arrays.asList(upload(type, "2.md", bytes("2")), upload(type, "3.zip", bytes("3")));
        // Two objects of different categories are removed in one batch call.
        assertThat(request(type).deleteBatch(batch)).isTrue();
        assertThat(batch).allSatisfy(key -> assertThat(stored(type, key)).isNull());
    }

    @Test
    void qiniuSignsForTwoHours() {
        String signed = request(QINIUYUN).authorizationFilURL(urlPrefix(QINIUYUN) + "image/a.png");
        // Takes the digits of the e= query parameter, which is read as epoch seconds.
        long expires = Long.parseLong(signed.replaceAll(".*[?&]e=(\\d+).*", "$1"));
        // Expect an expiry of 7200 seconds, within 100 seconds either way.
        assertThat(expires - System.currentTimeMillis() / 1000).isBetween(7100L, 7300L);
    }

    @Test
    void qiniuRefreshesCdnUrlsAndDirectories() {
        // The refresh methods exist only on QiniuyunFileRequest, hence the cast.
        QiniuyunFileRequest qiniu = (QiniuyunFileRequest) request(QINIUYUN);
        qiniu.refreshFile(Arrays.asList("https://kodo.example.com/image/a.png"));
        qiniu.refreshDirectory(Arrays.asList("https://kodo.example.com/image/"));
        // The file URL and the directory both reach the CDN refresh list.
        assertThat(CloudStub.refreshed()).contains("https://kodo.example.com/image/a.png", "https://kodo.example.com/image/");
        // A relative path is not a URL, so the CDN answers with an error, which surfaces as this
        // message.
        assertThatThrownBy(() -> qiniu.refreshFile(Arrays.asList("image/a.png"))).hasMessage("文件刷新失败");
    }

    @Test
    void ossManagerCreatesMissingBucketsPublicRead(@Autowired AliyunFileConfig aliyun,
        @Autowired TencentyunFileConfig tencentyun) {
        // The client must be built first, because the create calls that follow take only a bucket
        // name.
        OssManager.getAliyunOssClient(aliyun);
        OssManager.createAliyunOssBuket("new-bucket");
        // A bucket that already exists is left alone: demo-bucket was made at registration, so it
        // has no ACL recorded through the API.
        OssManager.createAliyunOssBuket("demo-bucket");
        assertThat(CloudStub.acl("oss", "new-bucket")).isEqualTo("public-read");
        assertThat(CloudStub.acl("oss", "demo-bucket")).isNull();

        OssManager.getTencentyunOssClient(tencentyun);
        // The same order applies for Tencent: client first, then create.
        OssManager.createTencentOssBuket("new-bucket");
        OssManager.createTencentOssBuket("demo-bucket");
        assertThat(CloudStub.acl("cos", "new-bucket")).isEqualTo("public-read");
        assertThat(CloudStub.acl("cos", "demo-bucket")).isNull();
    }
}
