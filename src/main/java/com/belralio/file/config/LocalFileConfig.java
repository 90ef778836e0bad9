/*
 * Binds only endpoint, type and folder from the file.local properties and registers a
 * LocalFileRequest bean named local, built from this config. Access key, secret key, bucket name
 * and URL prefix are not overridden, so they return null from FileConfig.
 */
package com.belralio.file.config;

import com.belralio.file.FileConfig;
import com.belralio.file.request.impl.LocalFileRequest;

import java.util.List;

import org.springframework.boot.context.properties.ConfigurationProperties;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;

@Configuration
@ConfigurationProperties(prefix = "file.local", ignoreInvalidFields = true)
public class LocalFileConfig extends FileConfig {
    private String endpoint;
    private List<String> type;
    private String folder;
    /**
     * 本地存储
     */
    @Bean(name = "local")
    public LocalFileRequest localFileRequest() {
        // Named local to match the type string of FileRequestTypeEnum.LOCAL.
        return new LocalFileRequest(this);
    }

    public void setEndpoint(String endpoint) {
        this.endpoint = endpoint;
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
    public List<String> getType() {
        return type;
    }

    @Override
    public String getFolder() {
        return folder;
    }
}
