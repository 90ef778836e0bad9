/*
 * Stores files in Tencent Cloud COS through its SDK and follows the same request contract as the
 * other storage back ends. Multipart uploads go through initiate, uploadPart and complete. The key
 * and uploadId are cached per fileId in the inherited keyMap and uploadMap between uploadByChunk
 * calls, and mergeChunk clears them. Signed links are presigned COS URLs that expire
 * DEFAULT_AUTH_TIME milliseconds after creation. Downloads stream the object's content through the
 * inherited download method.
 */
package com.belralio.file.request.impl;

import com.belralio.file.FileConfig;
import com.belralio.file.exception.FileException;
import com.belralio.file.model.FileChunkTag;
import com.belralio.file.model.FileUploadResponse;
import com.belralio.file.request.DefaultFileRequest;
import com.belralio.file.utils.FileChecker;
import com.belralio.file.utils.FileUrlUtils;
import com.belralio.file.utils.FileUtils;
import com.belralio.file.utils.OssManager;
import com.qcloud.cos.COSClient;
import com.qcloud.cos.exception.MultiObjectDeleteException;
import com.qcloud.cos.model.COSObject;
import com.qcloud.cos.model.CompleteMultipartUploadRequest;
import com.qcloud.cos.model.DeleteObjectsRequest;
import com.qcloud.cos.model.GetObjectRequest;
import com.qcloud.cos.model.InitiateMultipartUploadRequest;
import com.qcloud.cos.model.ObjectMetadata;
import com.qcloud.cos.model.PartETag;
import com.qcloud.cos.model.PutObjectRequest;
import com.qcloud.cos.model.UploadPartRequest;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.util.Date;
import java.util.List;
import java.util.stream.Collectors;

import javax.servlet.http.HttpServletResponse;

import org.springframework.web.multipart.MultipartFile;

/**
 * 腾讯云 文件请求的具体实现
 *
 */
public class TencentyunFileRequest extends DefaultFileRequest {

    public TencentyunFileRequest(FileConfig fileConfig) {
        super(fileConfig);
    }

    @Override
    public FileUploadResponse upload(MultipartFile uploadFile) {

        String newFileName = FileUtils.getNewFilename(config.getType(), config.getFolder(),
                uploadFile.getOriginalFilename());
        COSClient cosClient = OssManager.getTencentyunOssClient(config);
        PutObjectRequest putObjectRequest = null;
        try {
            ObjectMetadata metadata = new ObjectMetadata();
            // The content length comes from the multipart file's size, so the SDK knows how long
            // the byte stream is before sending it.
            metadata.setContentLength(uploadFile.getSize());
            putObjectRequest = new PutObjectRequest(config.getBuketName(), newFileName, new ByteArrayInputStream(uploadFile.getBytes()), metadata);
        } catch (IOException e) {
            throw new FileException("文件上传失败，请确保配置文件正确");
        }
        // putObject runs outside the try, so its exceptions reach the caller unwrapped.
        cosClient.putObject(putObjectRequest);
        String fileUrl = String.format("%s/%s", config.getEndpoint(), newFileName);
        return new FileUploadResponse(fileUrl, fileUrl);
    }

    @Override
    public FileChunkTag uploadByChunk(String fileId, MultipartFile uploadFile, Integer chunkNumber, Long chunkSize, Integer totalChunks) {
        // 1. 校验文件类型
        FileChecker.checkFileTypeAndGetCategory(config.getType(), uploadFile.getOriginalFilename());

        // 2. 生成Key，同一fileId的分片共用一个Key
        String newFileName = keyMap.computeIfAbsent(fileId, id -> FileUtils.getNewFilename(config.getType(),
                config.getFolder(), uploadFile.getOriginalFilename()));

        // 3. 获取上传ID，同一fileId的分片共用一个分片上传
        COSClient cosClient = OssManager.getTencentyunOssClient(config);
        // initiateMultipartUpload runs only for the first chunk of a fileId. Later chunks reuse
        // the cached uploadId for the same key.
        String uploadId = uploadMap.computeIfAbsent(fileId, id -> cosClient.initiateMultipartUpload(
                new InitiateMultipartUploadRequest(config.getBuketName(), newFileName)).getUploadId());

        // 4. 上传分片
        UploadPartRequest partRequest = new UploadPartRequest();
        partRequest.setBucketName(config.getBuketName());
        partRequest.setKey(newFileName);
        partRequest.setUploadId(uploadId);
        try {
            // The part is streamed from the uploaded chunk, and its declared size on the next line
            // is that chunk's actual size.
            partRequest.setInputStream(uploadFile.getInputStream());
        } catch (IOException e) {
            throw new FileException("上传失败");
        }
        partRequest.setPartSize(uploadFile.getSize());
        partRequest.setPartNumber(chunkNumber);
        PartETag partETag = cosClient.uploadPart(partRequest).getPartETag();
        FileChunkTag fileChunkTag = new FileChunkTag();
        // The part number comes from the returned PartETag and the size from the file itself, not
        // from the chunkSize argument.
        fileChunkTag.setChunkNumber(partETag.getPartNumber());
        fileChunkTag.setChunkSize(uploadFile.getSize());
        fileChunkTag.setETag(partETag.getETag());
        fileChunkTag.setUploadId(uploadId);
        fileChunkTag.setKey(newFileName);
        fileChunkTag.setFileId(fileId);
        return fileChunkTag;
    }

    @Override
    public String authorizationFilURL(String fileUrl) {
        COSClient cosClient = OssManager.getTencentyunOssClient(config);
        // COS takes an absolute expiry Date, so DEFAULT_AUTH_TIME in milliseconds is added to the
        // current time.
        Date expiration = new Date(System.currentTimeMillis() + DEFAULT_AUTH_TIME);
        // Only the path part of fileUrl is signed, as the object key, and it is not URL-encoded
        // first.
        return cosClient.generatePresignedUrl(config.getBuketName(), FileUrlUtils.getFilePathFromFileUrl(fileUrl),
                expiration).toString();
    }

    @Override
    public String mergeChunk(List<FileChunkTag> fileChunkTagList) {
        // The key, uploadId and fileId all come from the first tag, so the list must be non-empty
        // and hold tags from a single upload.
        FileChunkTag first = fileChunkTagList.get(0);
        List<PartETag> partETagList = fileChunkTagList.stream()
                .map(fileChunkTag -> new PartETag(fileChunkTag.getChunkNumber(), fileChunkTag.getETag()))
                .collect(Collectors.toList());
        try {
            COSClient cosClient = OssManager.getTencentyunOssClient(config);
            cosClient.completeMultipartUpload(new CompleteMultipartUploadRequest(config.getBuketName(),
                    first.getKey(), first.getUploadId(), partETagList));
            // The returned URL has the same endpoint/key form as the one upload returns.
            return String.format("%s/%s", config.getEndpoint(), first.getKey());
        } finally {
            // 无论成功与否都清理uploadID、key缓存
            uploadMap.remove(first.getFileId());
            keyMap.remove(first.getFileId());
        }
    }



    @Override
    public void downloadByPost(HttpServletResponse response, String fileUrl) {

        // Unlike the other methods, fileUrl is used as the object key as given, without extracting
        // a path from it.
        GetObjectRequest getObjectRequest = new GetObjectRequest(config.getBuketName(), fileUrl);
        COSClient ossClient = OssManager.getTencentyunOssClient(config);
        COSObject cosObject = ossClient.getObject(getObjectRequest);
        download(response, fileUrl, cosObject.getObjectContent());
    }

    @Override
    public boolean delete(String filePath) {

        // Success returns true. Exceptions from the SDK propagate unwrapped.
        OssManager.getTencentyunOssClient(this.config).deleteObject(config.getBuketName(), filePath);
        return true;
    }

    @Override
    public boolean deleteBatch(List<String> filePathList) {

        COSClient ossClient = OssManager.getTencentyunOssClient(this.config);
        DeleteObjectsRequest deleteObjectsRequest = new DeleteObjectsRequest(config.getBuketName());
        // Each path becomes a KeyVersion without a version id.
        List<DeleteObjectsRequest.KeyVersion> keyList = filePathList.stream().map(DeleteObjectsRequest.KeyVersion::new).collect(Collectors.toList());
        deleteObjectsRequest.setKeys(keyList);
        try {
            ossClient.deleteObjects(deleteObjectsRequest);
            return true;
        } catch (MultiObjectDeleteException mde) {
            throw new FileException("文件批量删除失败");
        }
    }


}
