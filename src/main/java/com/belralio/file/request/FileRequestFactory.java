/*
 * Singleton factory that looks up a FileRequest implementation as a Spring bean, using the enum's
 * type string as the bean name. A failed lookup becomes a FileException, and so does a bean that
 * is not a FileRequest.
 */
package com.belralio.file.request;

import com.belralio.file.constants.enums.FileRequestTypeEnum;
import com.belralio.file.exception.FileException;
import com.belralio.file.utils.SpringContextUtils;

/**
 * 文件请求工厂
 */
public class FileRequestFactory {

    private FileRequestFactory() {
    }

    private static FileRequestFactory instance = new FileRequestFactory();

    public static FileRequestFactory getInstance() {
        return instance;
    }

    public FileRequest getFileRequest(FileRequestTypeEnum type) {
        Object bean = null;
        try {
            bean = SpringContextUtils.getBean(type.getType());
        } catch (Exception e) {
            throw new FileException("name为" + type.getType() + "的Bean未加载，请确保配置文件配置正确");
        }
        // A bean that exists but does not implement FileRequest falls through to the "not
        // implemented" error.
        if (bean instanceof FileRequest) {
            return (FileRequest) bean;
        }
        throw new FileException("服务未实现");
    }
}
