/*
 * Binds the file.aliyun properties through its setters into private fields and returns them from
 * overridden getters. It also registers an AliyunFileRequest bean named aliyun, built from this
 * same config object. Because ignoreInvalidFields is true, a value that cannot be converted to its
 * field type is skipped rather than failing startup, and that field stays null. getUrlPrefix is
 * not overridden, so it still returns null from FileConfig.
 */
package com.belralio.file.config;

import com.belralio.file.FileConfig;
import com.belralio.file.request.impl.AliyunFileRequest;

import java.util.List;

import org.springframework.boot.context.properties.ConfigurationProperties;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;

@Configuration
@ConfigurationProperties(prefix = "file.aliyun", ignoreInvalidFields = true)
public class AliyunFileConfig extends FileConfig {
    private String endpoint;
    private String accessKey;
    private String secretKey;
    private String buketName;
    private List<String> type;
    private String folder;

    /**
     * 阿里云
     */
    @Bean(name = "aliyun")
    public AliyunFileRequest aliyunFileRequest() {
        // The bean name aliyun equals the type string of FileRequestTypeEnum.ALIYUN, so renaming
        // one without the other breaks that match.
        return new AliyunFileRequest(this);
    }

    public void setEndpoint(String endpoint) {
        this.endpoint = endpoint;
    }

    public void setAccessKey(String accessKey) {
        this.accessKey = accessKey;
    }

    public void setSecretKey(String secretKey) {
        this.secretKey = secretKey;
    }

    public void setBuketName(String buketName) {
        this.buketName = buketName;
    }

    public void setType(List<String> type) {
        this.type = type;
    }

    public void setFolder(String folder) {
        this.folder = folder;
    }

    @Override
    public String getEndpoint() {
        return endpoint;
    }

    @Override
    public String getAccessKey() {
        return accessKey;
    }

    @Override
    public String getSecretKey() {
        return secretKey;
    }

    @Override
    public String getBuketName() {
        return buketName;
    }

    @Override
    public List<String> getType() {
        return type;
    }

    @Override
    public String getFolder() {
        return folder;
    }
}
