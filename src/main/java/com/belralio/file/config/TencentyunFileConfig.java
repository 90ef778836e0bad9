/*
 * Binds the file.tencentyun properties through its setters and returns them from overridden
 * getters, and registers a TencentyunFileRequest bean named tencentyun, built from this config.
 * Placing the getters before the setters has no effect on binding, which goes by setter names.
 * getUrlPrefix is not overridden, so it returns null, and fields with unconvertible values are
 * skipped because ignoreInvalidFields is true.
 */
package com.belralio.file.config;

import com.belralio.file.FileConfig;
import com.belralio.file.request.impl.TencentyunFileRequest;

import java.util.List;

import org.springframework.boot.context.properties.ConfigurationProperties;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;

@Configuration
@ConfigurationProperties(prefix = "file.tencentyun", ignoreInvalidFields = true)
public class TencentyunFileConfig extends FileConfig {

    private String endpoint;
    private String accessKey;
    private String secretKey;
    private String buketName;
    /**
     * Stays null when file.tencentyun.type is not set, because an absent property never calls the
     * setter and so does not produce an empty list.
     */
    private List<String> type;
    private String folder;

    /**
     * 腾讯云
     */
    @Bean(name = "tencentyun")
    public TencentyunFileRequest tencentyunFileRequest() {
        // Named tencentyun to match the type string of FileRequestTypeEnum.TENCENTYUN.
        return new TencentyunFileRequest(this);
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
}
