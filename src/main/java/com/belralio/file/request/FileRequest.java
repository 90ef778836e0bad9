package com.belralio.file.request;

import com.belralio.file.model.FileChunkTag;
import com.belralio.file.model.FileUploadResponse;

import java.util.List;

import javax.servlet.http.HttpServletResponse;

import org.springframework.web.multipart.MultipartFile;

/**
 * 文件请求接口
 */
public interface FileRequest {

    /**
     * 文件上传
     * @param uploadFile 需要上传的文件
     * @return 文件上传响应
     */
    FileUploadResponse upload(MultipartFile uploadFile);


    /**
     * 文件分片上传
     * @param fileId  文件标识
     * @param uploadFile  当前分片文件
     * @param totalChunks  文件分片总数
     * @param chunkNumber  当前分片下标
     * @param chunkSize 分片大小
     */
    FileChunkTag uploadByChunk(String fileId, MultipartFile uploadFile, Integer chunkNumber, Long chunkSize,
        Integer totalChunks);


    /**
     * 获取带授权的文件路径
     * @param fileUrl 文件路径
     * @return 带授权的文件路径
     */
    String authorizationFilURL(String fileUrl);


    /**
     * 合并分片
     * @return 文件路径
     */
    String mergeChunk(List<FileChunkTag> fileChunkTagList);



    /**
     * 文件下载 --- POST
     * @param response 响应
     * @param fileUrl 文件路径
     */
    void downloadByPost(HttpServletResponse response, String fileUrl);


    /**
     * 文件下载 --- GET
     * @param response 响应
     * @param fileUrl 文件路径
     */
    void downloadByGet(HttpServletResponse response, String fileUrl);

    /**
     * 删除文件
     * @param filePath 文件路径
     * @return 是否成功
     */
    boolean delete(String filePath);


    /**
     * 批量删除文件
     * @param filePathList 文件路径列表
     * @return 是否成功
     */
    boolean deleteBatch(List<String> filePathList);
}
