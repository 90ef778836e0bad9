/*
 * Tells whether a path is an image. Its extension is lowercased, so "A.PNG" becomes "png", and it
 * must map to "image" in FILE_EXTENSION_MAP; unknown extensions give false.
 */
package com.belralio.file.utils;

import com.belralio.file.constants.FileSystemConstants;

/**
 * 图片文件工具
 */
public class ImageFileUtils {

    private ImageFileUtils() {

    }

    /**
     * 校验文件路径是否是图片文件
     *
     * @param filePath 文件路径
     * @return 判断结果
     */
    public static boolean isImage(String filePath) {
        String fileExtension = FileUtils.getFileExtension(filePath).toLowerCase();
        String type = FileSystemConstants.FILE_EXTENSION_MAP.get(fileExtension);
        return FileSystemConstants.FILE_TYPE_IMAGE.equals(type);
    }
}
