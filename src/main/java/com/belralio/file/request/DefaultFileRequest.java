package com.belralio.file.request;

import com.belralio.file.FileConfig;
import com.belralio.file.exception.FileException;
import com.belralio.file.model.FileChunkTag;
import com.belralio.file.model.FileUploadResponse;
import com.belralio.file.utils.FileHttpUtils;
import com.belralio.file.utils.FileUrlUtils;

import java.io.IOException;
import java.io.InputStream;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.servlet.http.HttpServletResponse;

import org.springframework.web.multipart.MultipartFile;

/**
 * 默认文件实现类
 */
public abstract class DefaultFileRequest implements FileRequest {


    protected FileConfig config;
    // fileId -> uploadId 缓存
    protected static Map<String,String> uploadMap = new ConcurrentHashMap<String,String>();
    // fileId -> 文件key 缓存
    protected Map<String,String> keyMap = new ConcurrentHashMap<String,String>();

    protected static final Long DEFAULT_AUTH_TIME = 2 * 60 * 60 * 1000L;


    public DefaultFileRequest(FileConfig config) {
        this.config = config;
    }

    /**
     * 文件上传
     * @param uploadFile 需要上传的文件
     * @return 文件上传响应
     */
    @Override
    public abstract FileUploadResponse upload(MultipartFile uploadFile);

    /**
     * 文件分片上传
     * @param fileId  文件标识
     * @param uploadFile  当前分片文件
     * @param totalChunks  文件分片总数
     * @param chunkNumber  当前分片下标
     * @param chunkSize 分片大小
     */
    @Override
    public abstract FileChunkTag uploadByChunk(String fileId, MultipartFile uploadFile, Integer chunkNumber, Long chunkSize, Integer totalChunks);


    /**
     * 获取带授权的文件路径
     * @param fileUrl 文件路径
     * @return 带授权的文件路径
     */
    @Override
    public abstract String authorizationFilURL(String fileUrl);


    /**
     * 合并分片
     * @return 文件路径
     */
    @Override
    public abstract String mergeChunk(List<FileChunkTag> fileChunkTagList);



    /**
     * 文件下载 --- POST
     * @param response 响应
     * @param fileUrl 文件路径
     */
    @Override
    public abstract void downloadByPost(HttpServletResponse response, String fileUrl);


    /**
     * 文件下载 --- GET
     * @param response 响应
     * @param fileUrl 文件路径
     */
    @Override
    public void downloadByGet(HttpServletResponse response, String fileUrl) {
        InputStream is = FileHttpUtils.doGet(fileUrl).body().byteStream();
        download(response, fileUrl, is);
    }

    /**
     * 文件下载 --- 通用
     * @param response 响应
     * @param fileUrl 文件路径
     */
    protected void download(HttpServletResponse response, String fileUrl, InputStream inputStream) {
        response.setContentType("application/octet-stream");
        response.setHeader("Content-Disposition", "attachment; filename=" + FileUrlUtils.getFileNameFromFileUrl(fileUrl));
        byte[] buffer = new byte[1024];
        try {
            int bytesRead;
            while ((bytesRead = inputStream.read(buffer)) != -1) {
                response.getOutputStream().write(buffer, 0, bytesRead);
            }
        } catch (IOException e) {
            throw new FileException("文件下载失败");
        } finally {
            try {
                inputStream.close();
            } catch (IOException e) {
                throw new FileException("输入流关闭异常");
            }
        }
    }

    /**
     * 删除文件
     * @param filePath 文件路径
     * @return 是否成功
     */
    @Override
    public abstract boolean delete(String filePath);


    /**
     * 批量删除文件
     * @param filePathList 文件路径列表
     * @return 是否成功
     */
    @Override
    public abstract boolean deleteBatch(List<String> filePathList);




}
