/*
 * Stores files on local disk under the configured folder. upload writes the file to a generated
 * path; for images it also copies the file to static/ under the compiled output path, and the
 * returned URL is the endpoint plus that relative path. Chunked uploads write each chunk to its
 * own temp file, and mergeChunk joins those files into a new file and deletes them. Download and
 * delete resolve canonical paths and refuse anything outside the configured folder.
 */
package com.belralio.file.request.impl;

import com.belralio.file.FileConfig;
import com.belralio.file.exception.FileException;
import com.belralio.file.model.FileChunkTag;
import com.belralio.file.model.FileUploadResponse;
import com.belralio.file.request.DefaultFileRequest;
import com.belralio.file.utils.FileChecker;
import com.belralio.file.utils.FileSplitter;
import com.belralio.file.utils.FileUtils;
import com.belralio.file.utils.ImageFileUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.Collections;
import java.util.List;
import java.util.stream.Collectors;

import javax.servlet.http.HttpServletResponse;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.web.multipart.MultipartFile;

/**
 * 本地文件请求
 */
public class LocalFileRequest extends DefaultFileRequest {

    private static final Logger log = LoggerFactory.getLogger(LocalFileRequest.class);

    public LocalFileRequest(FileConfig fileConfig) {
        super(fileConfig);
    }

    @Override
    public FileUploadResponse upload(MultipartFile uploadFile) {
        String filename = uploadFile.getOriginalFilename();
        // filePath lies under the configured folder. fileUrl below comes from the two-argument
        // getNewFilename, without the folder.
        String filePath = FileUtils.getNewFilename(config.getType(),config.getFolder(),filename);
        File file = new File(filePath);
        FileUtils.createFile(file);
        try {
            uploadFile.transferTo(file);
        } catch (IOException e) {
            throw new FileException("文件上传失败，请确保配置文件正确");
        }
        // 前端读取的静态资源路径
        // 查看当前是否为图片，如果是，则拷贝到static目录下（target目录）
        String fileUrl = FileUtils.getNewFilename(config.getType(),filename);
        // Only names that ImageFileUtils accepts as images are copied to static/. Other files
        // exist only at filePath.
        if(ImageFileUtils.isImage(filename)){
            // 拷贝文件到 static 目录下
            String compileAbsolutePath = FileUtils.getCompileAbsolutePath("static/" + fileUrl);
            File compileFile = new File(compileAbsolutePath);
            FileUtils.createFile(compileFile);
            try {
                // A failed copy throws after the original file has already been written, so that
                // file stays on disk.
                FileUtils.copyFile(filePath, compileAbsolutePath);
            } catch (IOException e) {
                throw new FileException("文件拷贝到target目录失败");
            }
        }
        // 构造文件上传响应
        FileUploadResponse fileUploadResponse = new FileUploadResponse();
        fileUploadResponse.setFilePath(filePath);
        // The URL is the endpoint and the relative name joined by a slash. filePath holds the disk
        // path instead.
        fileUploadResponse.setFileUrl(String.format("%s/%s",config.getEndpoint(),fileUrl));
        return fileUploadResponse;
    }

    /**
     * Each chunk is stored as its own temp file. The tag holds the caller's chunkNumber and
     * chunkSize and no uploadId or ETag, since nothing remote is involved.
     */
    @Override
    public FileChunkTag uploadByChunk(String fileId, MultipartFile uploadFile, Integer chunkNumber, Long chunkSize,
    Integer totalChunks) {
        // 1. 校验文件类型
        FileChecker.checkFileTypeAndGetCategory(config.getType(), uploadFile.getOriginalFilename());

        // 2. 存储文件
        String newFilename = uploadByChunkByFile(fileId, uploadFile, chunkNumber);
        FileChunkTag fileChunkTag = new FileChunkTag();
        fileChunkTag.setChunkNumber(chunkNumber);
        fileChunkTag.setChunkSize(chunkSize);
        fileChunkTag.setKey(newFilename);
        fileChunkTag.setFileId(fileId);
        return fileChunkTag;
    }


    @Override
    public String authorizationFilURL(String fileUrl) {
        // 本地文件无需签名，授权地址即原地址
        return fileUrl;
    }

    @Override
    public String mergeChunk(List<FileChunkTag> fileChunkTagList) {
        // The list must be non-empty, and the first tag's key decides the outcome.
        String key = fileChunkTagList.get(0).getKey();
        // A single tag is already the whole file, so it is returned unmerged.
        if(fileChunkTagList.size() == 1){
            return key;
        }
        if(key.equals(fileChunkTagList.get(1).getKey())){ // 所有分片写入同一文件时无需合并
            return key;
        }
        // The target name is made from the path that getFilePathFromChunkPath gives for the first
        // chunk, then passed through getNewFilename with the configured type and folder.
        String newFileName = FileUtils.getNewFilename(config.getType(),config.getFolder(),FileUtils.getFilePathFromChunkPath(key));
        // 1. 合并分片
        List<String> keyList = fileChunkTagList.stream().map(fileChunkTag -> fileChunkTag.getKey()).collect(Collectors.toList());
        // keyList keeps the tags in the order the caller passed them, and the chunks are merged
        // from that list.
        FileSplitter.mergeFileChunk(newFileName, keyList);

        // 2. 清除分片文件
        FileSplitter.deleteFileChunk(keyList);
        // The result is a disk path, not an endpoint URL.
        return newFileName;
    }

    @Override
    public void downloadByPost(HttpServletResponse response, String fileUrl) {
        // 1. 校验文件类型
        FileChecker.checkFileTypeAndGetCategory(config.getType(), fileUrl);

        // 2. 下载文件
        File file = new File(fileUrl);
        // The folder check runs before the existence check, so a path outside the folder is
        // reported as illegal even if it does not exist.
        if (!isInsideFolder(file)) {
            throw new FileException("文件路径非法");
        }
        if (!file.exists()) {
            throw new FileException("文件不存在");
        }
        // 创建文件输入流
        FileInputStream fileInputStream = null;
        try {
            fileInputStream = new FileInputStream(file);
        } catch (FileNotFoundException e) {
            throw new FileException("创建输入流失败");
        }
        // download closes this stream in its finally block.
        download(response, fileUrl, fileInputStream);
    }

    /**
     * 删除文件
     *
     * @param filePath 文件路径
     * @return 是否成功
     */
    @Override
    public boolean delete(String filePath) {
        // The result for one path is the batch result of a one-element list.
        return deleteBatch(Collections.singletonList(filePath));
    }



    /**
     * 批量删除文件
     *
     * @param filePathList 文件路径列表
     * @return 是否成功
     */
    @Override
    public boolean deleteBatch(List<String> filePathList) {
        // A failure does not stop the loop. Each path is tried, and any failure makes the result
        // false; an empty list returns true.
        boolean success = true;
        for (String filePath: filePathList) {
            File file = new File(filePath);
            // Paths outside the folder are logged and skipped, never deleted.
            if(!isInsideFolder(file)){
                log.error("文件 {} 不在存储目录内，删除失败",file.getName());
                success = false;
                continue;
            }
            if(!file.delete()){
                log.error("文件 {} 删除失败",file.getName());
                success = false;
            }
        }
        return success;
    }




    /**
     * 根据 RandomAccessFile 来上传文件
     * @param fileId
     * @param uploadFile
     * @param chunkNumber
     * @param chunkSize
     */
    public String uploadByChunkByRandomAccessFile(String fileId, MultipartFile uploadFile, Integer chunkNumber, Long chunkSize) {
        // Writes every chunk of a fileId into one shared file at its offset. All chunks share one
        // keyMap entry, so their keys are equal, and mergeChunk treats equal keys as already
        // merged.
        String newFilename = keyMap.computeIfAbsent(fileId,
            id -> FileUtils.getNewFilename(config.getType(),config.getFolder(),uploadFile.getOriginalFilename()));
        File file = new File(newFilename);
        // Chunk numbers start at 1. With chunkSize 1,048,576 and chunkNumber 3, the write seeks to
        // 2,097,152. Every chunk except the last must be exactly chunkSize long, or data overlaps
        // or leaves gaps.
        FileUtils.createFile(file);
        // 存储文件
        try(RandomAccessFile out = new RandomAccessFile(file, "rw")) {
            // 设置文件的写入位置
            long offset = chunkSize * (chunkNumber - 1);
            // 定位到该分片的偏移量
            out.seek(offset);
            // 写入数据
            out.write(uploadFile.getBytes());
        }catch (IOException e) {
            throw new FileException("分片上传失败");
        }
        return newFilename;
    }

    /**
     * Both sides are canonical paths, so ".." segments and symlinks are resolved before the test.
     * Path.startsWith compares whole name elements, so a sibling folder whose name only begins
     * with the folder name fails. A null folder resolves to the working directory, and any
     * IOException counts as outside.
     */
    private boolean isInsideFolder(File file) {
        String folder = config.getFolder();
        try {
            File base = new File(folder == null ? "" : folder).getCanonicalFile();
            return file.getCanonicalFile().toPath().startsWith(base.toPath());
        } catch (IOException e) {
            return false;
        }
    }

    /**
     * The chunk path is the folder plus "temp/" plus fileId-originalName-chunkNNNNN. For example,
     * fileId f1, name a.txt and chunk 7 give "temp/f1-a.txt-chunk00007" under the folder. Plain
     * concatenation means the folder string must end with a separator to put temp inside it.
     */
    private String uploadByChunkByFile(String fileId, MultipartFile uploadFile, Integer chunkNumber) {
        // 分片名带上 fileId，同名文件同时上传时分片互不覆盖
        String chunkName = config.getFolder() + "temp/" + String.format("%s-%s-chunk%05d", fileId,
            uploadFile.getOriginalFilename(), chunkNumber);
        File file = new File(chunkName);
        // Names built from the original filename can contain ".." or separators, and this check
        // rejects any result that resolves outside the folder.
        if (!isInsideFolder(file)) {
            throw new FileException("文件路径非法");
        }
        FileUtils.createFile(file);
        try {
            uploadFile.transferTo(file);
            return chunkName;
        } catch (IOException e) {
            // An IO failure here is wrapped in a plain RuntimeException, not a FileException.
            throw new RuntimeException(e);
        }
    }
}
