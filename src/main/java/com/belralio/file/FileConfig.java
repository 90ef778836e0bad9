/*
 * Base settings type for file storage: every getter returns null, and each provider subclass
 * overrides only the settings it binds, so any setting it leaves alone reads null. @ComponentScan
 * picks up classes in this package and its subpackages, such as the provider configs.
 */
package com.belralio.file;

import java.util.List;

import org.springframework.context.annotation.ComponentScan;
import org.springframework.context.annotation.Configuration;

/**
 * 文件存储的公共配置
 */
@Configuration
@ComponentScan
public class FileConfig {

    /**
     * oss服务器地址
     */
    public String getEndpoint() {
        return null;
    }

    /**
     * oss访问密钥
     */
    public String getAccessKey() {
        return null;
    }

    /**
     * oss秘钥
     */
    public String getSecretKey() {
        return null;
    }

    /**
     * oss存放文件的桶名称
     */
    public String getBuketName() {
        return null;
    }

    /**
     * 获取访问oss文件的url前缀
     */
    public String getUrlPrefix() {
        // Only QiniuyunFileConfig overrides this, so the other providers yield null.
        return null;
    }

    /**
     * 允许的文件类型
     */
    public List<String> getType() {
        return null;
    }

    /**
     * 文件在服务器存放的目录地址
     */
    public String getFolder() {
        return null;
    }
}
