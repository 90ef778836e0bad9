/*
 * The result of a single upload. For the local backend, filePath is the stored file under the
 * configured folder, and fileUrl is where that file can be fetched. The no-argument constructor
 * lets JSON readers build it.
 */
package com.belralio.file.model;

/**
 * 文件上传响应
 */
public class FileUploadResponse {
    private String filePath;
    private String fileUrl;

    public FileUploadResponse() {
    }

    public FileUploadResponse(String filePath, String fileUrl) {
        this.filePath = filePath;
        this.fileUrl = fileUrl;
    }

    public String getFilePath() {
        return filePath;
    }

    public void setFilePath(String filePath) {
        this.filePath = filePath;
    }

    public String getFileUrl() {
        return fileUrl;
    }

    public void setFileUrl(String fileUrl) {
        this.fileUrl = fileUrl;
    }
}
