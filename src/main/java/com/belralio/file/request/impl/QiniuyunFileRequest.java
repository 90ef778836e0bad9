/*
 * Stores files in Qiniu cloud storage through its SDK: single-shot uploads, multipart uploads,
 * signed download links, deletes and CDN cache refreshes. A multipart upload is a series of
 * uploadByChunk calls sharing one fileId, then one mergeChunk call with the FileChunkTags those
 * calls returned. The first chunk of a fileId creates the object key and, through getUploadId, the
 * server-side uploadId. Both are cached in the inherited keyMap and uploadMap so later chunks
 * reuse them, and mergeChunk removes them. Each operation fetches a fresh token, client or Auth
 * from OssManager using config.
 */
package com.belralio.file.request.impl;

import com.belralio.file.FileConfig;
import com.belralio.file.exception.FileException;
import com.belralio.file.model.FileChunkTag;
import com.belralio.file.model.FileUploadResponse;
import com.belralio.file.request.DefaultFileRequest;
import com.belralio.file.utils.FileUrlUtils;
import com.belralio.file.utils.FileUtils;
import com.belralio.file.utils.OssManager;
import com.qiniu.cdn.CdnManager;
import com.qiniu.common.QiniuException;
import com.qiniu.http.Client;
import com.qiniu.storage.ApiUploadV2CompleteUpload;
import com.qiniu.storage.ApiUploadV2InitUpload;
import com.qiniu.storage.ApiUploadV2UploadPart;
import com.qiniu.storage.BucketManager;
import com.qiniu.storage.UploadManager;
import com.qiniu.util.Auth;

import java.io.IOException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import javax.servlet.http.HttpServletResponse;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.web.multipart.MultipartFile;

/**
 * 文件请求的具体实现
 *
 */
public class QiniuyunFileRequest extends DefaultFileRequest {

    private final static Logger log = LoggerFactory.getLogger(QiniuyunFileRequest.class);

    public QiniuyunFileRequest(FileConfig fileConfig) {
        super(fileConfig);
    }

    /**
     * 七牛云上传方法
     *
     * @param uploadFile 上传的文件
     * @return 上传结果
     */
    @Override
    public FileUploadResponse upload(MultipartFile uploadFile) {

        // 生成新的文件名
        String newFileName = FileUtils.getNewFilename(config.getType(), config.getFolder(),
                uploadFile.getOriginalFilename());
        // Any IOException from reading the bytes or from the put call is rethrown as FileException
        // with a fixed message.
        try {
            UploadManager uploadManager = OssManager.getQiniuyunUploadManager();
            String upToken = OssManager.getQiniuyunToken(config);
            uploadManager.put(uploadFile.getBytes(), newFileName, upToken);
        } catch (IOException e) {
            throw new FileException("文件上传失败，请确保配置文件正确");
        }
        // The public URL is the configured endpoint joined to the key: endpoint E and key
        // "img/a.png" give "E/img/a.png". Both fields of the response get this same URL.
        String fileUrl = String.format("%s/%s", config.getEndpoint(), newFileName);
        return new FileUploadResponse(fileUrl, fileUrl);
    }

    /**
     * 七牛云分片上传
     *
     * @param uploadFile 分片文件
     * @param chunkNumber 分片序号
     * @return 分片信息
     */
    @Override
    public FileChunkTag uploadByChunk(String fileId, MultipartFile uploadFile, Integer chunkNumber, Long chunkSize, Integer totalChunks) {
        // The first chunk seen for a fileId fixes the object key; later chunks reuse it, so every
        // part of one upload lands under the same key even though each call has its own original
        // filename. computeIfAbsent makes chunks that arrive at the same time agree on one key.
        String newFileName = keyMap.computeIfAbsent(fileId, id -> FileUtils.getNewFilename(config.getType(),
                config.getFolder(), uploadFile.getOriginalFilename()));
        // The uploadId is created once per fileId by the init call in getUploadId, and every later
        // chunk of that fileId reuses it.
        String uploadId = uploadMap.computeIfAbsent(fileId, id -> getUploadId(newFileName));

        Client httpClient = OssManager.getQiniuyunHttpClient();
        String token = OssManager.getQiniuyunToken(config);
        try {
            // chunkNumber is passed straight through as the part number and is echoed later as
            // partNumber in mergeChunk, so callers must use one numbering for both. The whole
            // chunk is sent, from offset 0 to its full length.
            ApiUploadV2UploadPart.Request uploadPartRequest = new ApiUploadV2UploadPart.Request(config.getUrlPrefix(), token, uploadId, chunkNumber)
                    .setKey(newFileName)
                    .setUploadData(uploadFile.getBytes(), 0, uploadFile.getBytes().length, null);
            ApiUploadV2UploadPart uploadPartApi = new ApiUploadV2UploadPart(httpClient);
            ApiUploadV2UploadPart.Response uploadPartResponse = uploadPartApi.request(uploadPartRequest);
            // The tag carries what mergeChunk needs: key, uploadId and fileId to find the upload,
            // plus the part number and etag of each part. chunkSize is stored as the caller passed
            // it, not measured.
            FileChunkTag fileChunkTag = new FileChunkTag();
            fileChunkTag.setChunkNumber(chunkNumber);
            fileChunkTag.setChunkSize(chunkSize);
            fileChunkTag.setETag(uploadPartResponse.getEtag());
            fileChunkTag.setKey(newFileName);
            fileChunkTag.setUploadId(uploadId);
            fileChunkTag.setFileId(fileId);
            return fileChunkTag;
        } catch (IOException e) {
            throw new FileException("分片上传失败");
        }
    }


    /**
     * 七牛云进行授权
     *
     * @param fileUrl 文件地址
     * @return 带授权的下载地址
     */
    @Override
    public String authorizationFilURL(String fileUrl) {
        // Only the path of the incoming URL is kept. It is URL-encoded and re-joined to the
        // configured endpoint, so the host in fileUrl plays no part in the signed link.
        String encodeFilePath = FileUrlUtils.encodeUrl(FileUrlUtils.getFilePathFromFileUrl(fileUrl));
        fileUrl = String.format("%s/%s", config.getEndpoint(), encodeFilePath);
        Auth auth = OssManager.getQiniuyunAuth(config);
        // DEFAULT_AUTH_TIME is in milliseconds and privateDownloadUrl takes seconds: the link stays
        // valid for two hours.
        return auth.privateDownloadUrl(fileUrl, DEFAULT_AUTH_TIME / 1000);
    }

    /**
     * 七牛云分片合并
     *
     * @param fileChunkTagList
     */
    @Override
    public String mergeChunk(List<FileChunkTag> fileChunkTagList) {
        Client httpClient = OssManager.getQiniuyunHttpClient();
        String token = OssManager.getQiniuyunToken(config);
        // fileId, key and uploadId are read from the first tag only. The list must be non-empty,
        // since get(0) throws on an empty list, and every tag must come from the same upload.
        String fileId = fileChunkTagList.get(0).getFileId();
        String key = fileChunkTagList.get(0).getKey();
        String uploadId = fileChunkTagList.get(0).getUploadId();

        // Each tag becomes a map holding partNumber and etag, in list order. This is the parts
        // list the complete-upload request sends.
        List<Map<String, Object>> partsInfo = fileChunkTagList.stream().map(fileChunkTag -> {
            Map<String, Object> partsInfoMap = new HashMap<>(16);
            partsInfoMap.put("partNumber", fileChunkTag.getChunkNumber());
            partsInfoMap.put("etag", fileChunkTag.getETag());
            return partsInfoMap;
        }).collect(Collectors.toList());
        ApiUploadV2CompleteUpload completeUploadApi = new ApiUploadV2CompleteUpload(httpClient);

        // The key doubles as the file name recorded for the completed object.
        ApiUploadV2CompleteUpload.Request completeUploadRequest = new ApiUploadV2CompleteUpload.Request(config.getUrlPrefix(), token, uploadId, partsInfo).setKey(key).setFileName(key);
        try {
            completeUploadApi.request(completeUploadRequest);
        } catch (QiniuException e) {
            throw new FileException("分片合并失败");
        } finally {
            // The finally block clears both caches whether or not completion succeeds. A later
            // chunk with the same fileId then gets a new key and a new uploadId.
            uploadMap.remove(fileId);
            keyMap.remove(fileId);
        }

        // The result has the same endpoint/key form as the URL that upload returns.
        return config.getEndpoint() + "/" + key;
    }

    /***
     * 根据key 获取upload_id
     * @param key
     * @return
     */
    private String getUploadId(String key) {
        // This method is reached only from uploadByChunk's computeIfAbsent. On failure it keeps
        // the SDK message in the FileException.
        Client httpClient = OssManager.getQiniuyunHttpClient();
        ApiUploadV2InitUpload initUploadApi = new ApiUploadV2InitUpload(httpClient);
        //获取文件上传凭证；
        String token = OssManager.getQiniuyunToken(config);
        ApiUploadV2InitUpload.Request initUploadRequest = new ApiUploadV2InitUpload.Request(config.getUrlPrefix(), token).setKey(key);
        try {
            return initUploadApi.request(initUploadRequest).getUploadId();
        } catch (QiniuException e) {
            throw new FileException("获取uploadId失败：" + e.getMessage());
        }
    }

    @Override
    public void downloadByPost(HttpServletResponse response, String fileUrl) {
        String encodedFilePath = FileUrlUtils.encodeUrl(FileUrlUtils.getFilePathFromFileUrl(fileUrl));
        String url = String.format("%s/%s", config.getEndpoint(), encodedFilePath);
        // The signed URL is made without an expiry argument, so it uses the SDK's default validity
        // rather than DEFAULT_AUTH_TIME. It is then fetched by the inherited downloadByGet.
        String authUrl = OssManager.getQiniuyunAuth(config).privateDownloadUrl(url);
        downloadByGet(response, authUrl);
    }

    @Override
    public boolean delete(String filePath) {
        try {
            // Success returns true and failure throws, so this method never returns false.
            OssManager.getQiniuyunBucketManager(config).delete(config.getBuketName(), filePath);
            return true;
        } catch (QiniuException e) {
            throw new FileException("文件删除失败");
        }
    }

    @Override
    public boolean deleteBatch(List<String> filePathList) {
        BucketManager bucketManager = OssManager.getQiniuyunBucketManager(config);
        // All keys go into a single batch delete request against the configured bucket.
        String[] keyList = filePathList.toArray(new String[0]);
        BucketManager.BatchOperations batchOperations = new BucketManager.BatchOperations();
        batchOperations.addDeleteOp(config.getBuketName(), keyList);
        try {
            bucketManager.batch(batchOperations);
            return true;
        } catch (QiniuException e) {
            throw new FileException("批量删除失败");
        }
    }

    /**
     * Asks the Qiniu CDN to refresh its cache for these full file URLs. refreshDirectory below
     * does the same for directory prefixes.
     */
    public void refreshFile(List<String> fileUrl) {
        CdnManager cdnManager = OssManager.getQiniuyunCdnManager(config);
        String[] urls = fileUrl.toArray(new String[fileUrl.size()]);
        try {
            cdnManager.refreshUrls(urls);
        } catch (QiniuException e) {
            throw new FileException("文件刷新失败");
        }
    }

    public void refreshDirectory(List<String> fileDirectory) {
        CdnManager cdnManager = OssManager.getQiniuyunCdnManager(config);
        String[] dirs = fileDirectory.toArray(new String[fileDirectory.size()]);
        try {
            cdnManager.refreshDirs(dirs);
        } catch (QiniuException e) {
            throw new FileException("目录刷新失败");
        }
    }

}
