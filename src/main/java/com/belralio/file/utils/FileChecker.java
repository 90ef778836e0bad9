/*
 * Checks an uploaded file name against the configured list of allowed extensions. It then turns
 * the extension into a folder prefix looked up in FILE_EXTENSION_MAP, or "other/" when the map has
 * no entry.
 */
package com.belralio.file.utils;

import com.belralio.file.constants.FileSystemConstants;
import com.belralio.file.exception.FileException;

import java.util.List;

import org.apache.commons.lang3.StringUtils;

/**
 * 文件检查
 */
public class FileChecker {

    private FileChecker() {

    }


    public static String checkFileTypeAndGetCategory(List<String> type, String fileName) {
        if (StringUtils.isBlank(fileName)) {
            throw new FileException("文件不能为空");
        }
        if (type == null || type.isEmpty()) {
            throw new FileException("配置文件中缺少type属性");
        }
        // 获取上传文件的后缀格式
        String suffix = FileUtils.getFileExtension(fileName);
        // The match is case-sensitive: with type ["png"], the name "a.PNG" gives suffix "PNG" and
        // is rejected.
        if (type.contains(suffix)) {
            String category = FileSystemConstants.FILE_EXTENSION_MAP.getOrDefault(suffix, "");
            if (StringUtils.isBlank(category)) {
                return FileSystemConstants.FILE_TYPE_OTHER + "/";
            }
            return category + "/";
        } else {
            throw new FileException("当前上传文件的格式不支持");
        }
    }

}
