/*
 * A plain holder for one uploaded chunk, with getters and setters only. The example's /chunk
 * endpoint returns it as JSON, and /merge binds a list of these back, so its property names are
 * what clients send.
 */
package com.belralio.file.model;

/**
 * 文件分片标记，分片上传时返回，合并分片时传回
 */
public class FileChunkTag {
    private String fileId;
    /**
     * For the local backend, the tests see the chunk's own file, such as folder +
     * "temp/local-chunks-big.zip-chunk00001". For the cloud backends, every chunk of one file
     * carries the same object key.
     */
    private String key;
    /**
     * The cloud tests check that this is the same on every chunk sent under one fileId, including
     * chunks sent in parallel.
     */
    private String uploadId;
    private Integer chunkNumber;
    private Long chunkSize;
    private String eTag;
    private Long chunkCrc;

    public String getFileId() {
        return fileId;
    }

    public void setFileId(String fileId) {
        this.fileId = fileId;
    }

    public String getKey() {
        return key;
    }

    public void setKey(String key) {
        this.key = key;
    }

    public String getUploadId() {
        return uploadId;
    }

    public void setUploadId(String uploadId) {
        this.uploadId = uploadId;
    }

    public Integer getChunkNumber() {
        return chunkNumber;
    }

    public void setChunkNumber(Integer chunkNumber) {
        this.chunkNumber = chunkNumber;
    }

    public Long getChunkSize() {
        return chunkSize;
    }

    public void setChunkSize(Long chunkSize) {
        this.chunkSize = chunkSize;
    }

    public String getETag() {
        return eTag;
    }

    public void setETag(String eTag) {
        this.eTag = eTag;
    }

    public Long getChunkCrc() {
        return chunkCrc;
    }

    public void setChunkCrc(Long chunkCrc) {
        this.chunkCrc = chunkCrc;
    }
}
