/*
 * Stores files in the Aliyun OSS bucket named in the config. A single upload puts the whole
 * object, a chunked upload runs an OSS multipart upload, and downloads, presigned URLs and deletes
 * go through the same client. Each operation gets its client from OssManager with the config
 * instead of holding one. Chunked state is keyed by fileId: keyMap keeps the object key and the
 * static uploadMap keeps the multipart uploadId, both filled on the first chunk and removed by
 * mergeChunk. The caller collects the FileChunkTag from each uploadByChunk call and passes them
 * all to mergeChunk to finish the object.
 */
package com.belralio.file.request.impl;

import com.aliyun.oss.OSS;
import com.aliyun.oss.model.CompleteMultipartUploadRequest;
import com.aliyun.oss.model.CompleteMultipartUploadResult;
import com.aliyun.oss.model.DeleteObjectsRequest;
import com.aliyun.oss.model.InitiateMultipartUploadRequest;
import com.aliyun.oss.model.InitiateMultipartUploadResult;
import com.aliyun.oss.model.OSSObject;
import com.aliyun.oss.model.PartETag;
import com.aliyun.oss.model.UploadPartRequest;
import com.aliyun.oss.model.UploadPartResult;
import com.belralio.file.FileConfig;
import com.belralio.file.exception.FileException;
import com.belralio.file.model.FileChunkTag;
import com.belralio.file.model.FileUploadResponse;
import com.belralio.file.request.DefaultFileRequest;
import com.belralio.file.utils.FileChecker;
import com.belralio.file.utils.FileUrlUtils;
import com.belralio.file.utils.FileUtils;
import com.belralio.file.utils.OssManager;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.util.Date;
import java.util.List;
import java.util.stream.Collectors;

import javax.servlet.http.HttpServletResponse;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.web.multipart.MultipartFile;

/**
 * Aliyun文件请求
 */

public class AliyunFileRequest extends DefaultFileRequest {

    private static final Logger log = LoggerFactory.getLogger(AliyunFileRequest.class);

    public AliyunFileRequest(FileConfig fileConfig) {
        super(fileConfig);
    }

    @Override
    public String authorizationFilURL(String fileUrl) {
        OSS ossClient = OssManager.getAliyunOssClient(config);
        // The expiry is now plus DEFAULT_AUTH_TIME, which is 2*60*60*1000 = 7,200,000 ms, so the
        // signed URL stays valid for two hours.
        long expirationMilliseconds = System.currentTimeMillis() + DEFAULT_AUTH_TIME;
        // The object key is taken out of the full URL before signing, so callers pass the URL that
        // upload returned.
        return ossClient.generatePresignedUrl(config.getBuketName(), FileUrlUtils.getFilePathFromFileUrl(fileUrl),
            new Date(expirationMilliseconds)).toString();
    }

    @Override
    public FileUploadResponse upload(MultipartFile uploadFile) {
        String newFileName = FileUtils.getNewFilename(config.getType(),config.getFolder(),uploadFile.getOriginalFilename());
        OSS ossClient = OssManager.getAliyunOssClient(config);
        try {
            // The whole file is read into memory with getBytes before sending. Any failure,
            // including an OSS error, becomes the same generic FileException.
            ossClient.putObject(config.getBuketName(), newFileName, new ByteArrayInputStream(uploadFile.getBytes()));
        } catch (Exception e) {
            throw new FileException("文件上传失败");
        }
        // Both fields of the response hold this one URL, built from endpoint, bucket and key.
        String fileUrl = FileUrlUtils.spliceURL(config.getEndpoint(), config.getBuketName(), newFileName);
        return new FileUploadResponse(fileUrl,fileUrl);
    }



    /**
     * Sends one chunk as an OSS part whose part number is chunkNumber. The part size comes from
     * the uploaded file, not from the chunkSize argument.
     */
    @Override
    public FileChunkTag uploadByChunk(String fileId, MultipartFile uploadFile, Integer chunkNumber, Long chunkSize,
    Integer totalChunks) {
        // 1. 校验文件类型
        FileChecker.checkFileTypeAndGetCategory(config.getType(), uploadFile.getOriginalFilename());

        // 2. 生成Key（阿里云OSS Object名称）
        String newFileName = keyMap.computeIfAbsent(fileId,
            id -> FileUtils.getNewFilename(config.getType(),config.getFolder(),uploadFile.getOriginalFilename()));

        // 3. 获取上传ID（uploadID）
        // 缓存中没有时获取并放入缓存，同一fileId的分片同时到达也只获取一次
        String uploadId = uploadMap.computeIfAbsent(fileId, id -> getUploadId(newFileName));
        // Bucket, key and uploadId bind this part to the multipart upload started for this fileId.
        UploadPartRequest partRequest = new UploadPartRequest();
        // 设置Bucket名称
        partRequest.setBucketName(config.getBuketName());
        // 设置Object名称
        partRequest.setKey(newFileName);
        // 设置uploadId
        partRequest.setUploadId(uploadId);
        // 设置上传的分片流
        try {
            // uploadPart reads the chunk from this stream, so the multipart file must still be
            // readable when the call below runs.
            partRequest.setInputStream(uploadFile.getInputStream());
        } catch (IOException e) {
            throw new FileException("上传失败");
        }
        // 设置分片大小
        partRequest.setPartSize(uploadFile.getSize());
        // 设置分片号
        partRequest.setPartNumber(chunkNumber);
        OSS ossClient = OssManager.getAliyunOssClient(config);
        // 调用uploadPart()方法上传分片
        UploadPartResult uploadPartResult = ossClient.uploadPart(partRequest);
        // Part number, size, ETag and CRC are copied from the OSS result, together with uploadId,
        // key and fileId. This lets mergeChunk rebuild the part list from the tags alone, without
        // the caches.
        PartETag partETag = uploadPartResult.getPartETag();
        FileChunkTag fileChunkTag = new FileChunkTag();
        fileChunkTag.setChunkNumber(partETag.getPartNumber());
        fileChunkTag.setChunkSize(partETag.getPartSize());
        fileChunkTag.setETag(partETag.getETag());
        fileChunkTag.setChunkCrc(partETag.getPartCRC());
        fileChunkTag.setUploadId(uploadId);
        fileChunkTag.setKey(newFileName);
        fileChunkTag.setFileId(fileId);
        return fileChunkTag;
    }

    /**
     * Starts a multipart upload for the key and returns its id. It is called only inside
     * uploadMap.computeIfAbsent, so it runs once per fileId until mergeChunk removes the entry.
     */
    private String getUploadId(String newFileName) {
        // 调用OSS接口获取uploadId
        OSS ossClient = OssManager.getAliyunOssClient(config);
        InitiateMultipartUploadRequest uploadRequest = new InitiateMultipartUploadRequest(config.getBuketName(), newFileName);
        InitiateMultipartUploadResult result = ossClient.initiateMultipartUpload(uploadRequest);
        return result.getUploadId();
    }

    /**
     * uploadId, key and fileId are read from the first tag only, so every tag must belong to the
     * same upload. An empty list fails on get(0) before any request is sent.
     */
    @Override
    public String mergeChunk(List<FileChunkTag> fileChunkTagList) {
        // 1. 获取uploadId
        String uploadId = fileChunkTagList.get(0).getUploadId();

        // 2. 获取key
        String key = fileChunkTagList.get(0).getKey();

        // 3. 获取fileId
        String fileId = fileChunkTagList.get(0).getFileId();

        // 4. 生成分片列表
        List<PartETag> partETagList = fileChunkTagList.stream()
                .map(fileChunkTag -> new PartETag(fileChunkTag.getChunkNumber(),
                        fileChunkTag.getETag(), fileChunkTag.getChunkSize()
                        , fileChunkTag.getChunkCrc()))
                .collect(Collectors.toList());
        // The finally block clears both caches whether completion succeeds or throws. After that,
        // a new uploadByChunk with the same fileId starts a fresh multipart upload under a newly
        // generated key.
        try{
            // 5. 合并分片
            OSS ossClient = OssManager.getAliyunOssClient(config);

            // 完成上传请求，返回文件URL
            CompleteMultipartUploadRequest completeMultipartUploadRequest =
                    new CompleteMultipartUploadRequest(config.getBuketName(), key, uploadId, partETagList);
            CompleteMultipartUploadResult result = ossClient.completeMultipartUpload(completeMultipartUploadRequest);
            // The location is the object's URL as returned by OSS.
            return result.getLocation();
        } finally {
            // 6. 清理uploadID、key缓存
            uploadMap.remove(fileId);
            keyMap.remove(fileId);
        }

    }



    /**
     * The type is checked against the URL. The key is recovered from the URL, and the object
     * content is streamed through download, which closes the stream.
     */
    @Override
    public void downloadByPost(HttpServletResponse response, String fileUrl) {
        // 1. 校验文件类型
        FileChecker.checkFileTypeAndGetCategory(config.getType(), fileUrl);
        // 2. 获取OSSClient
        OSS ossClient = OssManager.getAliyunOssClient(config);
        // 3. 获取OSSObject
        OSSObject ossObj = ossClient.getObject(config.getBuketName(), FileUrlUtils.getFilePathFromFileUrl(fileUrl));
        // If no object is returned, the call fails before any header is written to the response.
        if(ossObj == null){
            throw new FileException("文件不存在");
        }
        // 4. 下载
        download(response, fileUrl, ossObj.getObjectContent());
    }


    /**
     * 删除文件
     *
     * @param filePath 文件路径
     * @return 是否成功
     */
    @Override
    public boolean delete(String filePath) {
        // filePath is used directly as the object key, so callers pass a key, not a URL. The
        // method returns true whenever deleteObject does not throw.
        OssManager.getAliyunOssClient(config).deleteObject(config.getBuketName(), filePath);
        return true;
    }

    /**
     * 批量删除文件
     *
     * @param filePathList 文件路径列表
     * @return 是否成功
     */
    @Override
    public boolean deleteBatch(List<String> filePathList) {
        OSS ossClient = OssManager.getAliyunOssClient(config);
        // All keys go out in one request with URL encoding type. The method returns true without
        // reading the per-key result.
        DeleteObjectsRequest deleteObjectsRequest = new DeleteObjectsRequest(config.getBuketName())
            .withKeys(filePathList)
            .withEncodingType("url");

        ossClient.deleteObjects(deleteObjectsRequest);
        return true;
    }
}
