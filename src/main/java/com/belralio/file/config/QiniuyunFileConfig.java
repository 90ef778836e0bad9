/*
 * Binds the file.qiniuyun properties into private fields through setters, serves them through
 * overridden getters, and registers a QiniuyunFileRequest bean named qiniuyun, built from this
 * config. It is the only provider config that overrides getUrlPrefix, so it is the only one whose
 * URL prefix can be non-null. Values that cannot be converted are skipped, since
 * ignoreInvalidFields is true.
 */
package com.belralio.file.config;

import com.belralio.file.FileConfig;
import com.belralio.file.request.impl.QiniuyunFileRequest;

import java.util.List;

import org.springframework.boot.context.properties.ConfigurationProperties;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;

@Configuration
@ConfigurationProperties(prefix = "file.qiniuyun", ignoreInvalidFields = true)
public class QiniuyunFileConfig extends FileConfig {
    private String endpoint;
    private String accessKey;
    private String secretKey;
    private String buketName;
    private List<String> type;
    /**
     * Bound from file.qiniuyun.url-prefix or urlPrefix by Spring's relaxed binding, and left null
     * when the property is absent.
     */
    private String urlPrefix;
    private String folder;

    /**
     * 七牛云
     */
    @Bean(name = "qiniuyun")
    public QiniuyunFileRequest qiniuyunFileRequest() {
        // Named qiniuyun to match the type string of FileRequestTypeEnum.QINIUYUN.
        return new QiniuyunFileRequest(this);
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

    public void setUrlPrefix(String urlPrefix) {
        this.urlPrefix = urlPrefix;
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
    public String getUrlPrefix() {
        return urlPrefix;
    }

    @Override
    public String getFolder() {
        return folder;
    }
}
