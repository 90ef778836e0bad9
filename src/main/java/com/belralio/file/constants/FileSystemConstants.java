/*
 * Holds the file category names and a lookup table from file extension to category. Each key is a
 * lowercase extension without its dot, and each value is one of the category constants.
 * FILE_TYPE_OTHER is never used as a value, so an extension that is absent, differently cased or
 * dotted gets null from the map, and treating it as other is left to the caller. For example, jpg
 * maps to image, while JPG and .jpg both return null.
 */
package com.belralio.file.constants;

import java.util.HashMap;
import java.util.Map;

public class FileSystemConstants {

    // 图片
    public static final String FILE_TYPE_IMAGE = "image";
    // 视频
    public static final String FILE_TYPE_VIDEO = "video";
    // 音频
    public static final String FILE_TYPE_AUDIO = "audio";
    // 文档
    public static final String FILE_TYPE_DOCUMENT = "document";
    // 压缩
    public static final String FILE_TYPE_COMPACT = "compact";
    // 可执行
    public static final String FILE_TYPE_EXECVE = "execve";
    // 配置文档
    public static final String FILE_TYPE_PROFILE = "profile";
    // 页面代码
    public static final String FILE_TYPE_WEB = "web";
    // 源码
    public static final String FILE_TYPE_SOURCE = "source";
    // 其他
    public static final String FILE_TYPE_OTHER = "other";
    /**
     * Private so the class is used only through its static members.
     */
    private FileSystemConstants() {
        // 防止实例化
    }


    /**
     * Must stay above the static block below, because static initializers run in textual order and
     * the block fills this map after it is created. No two puts share a key, so no entry is
     * overwritten.
     */
    public static final Map<String, String> FILE_EXTENSION_MAP = new HashMap<>();

    static {
        // 图片
        FILE_EXTENSION_MAP.put("jpg", FILE_TYPE_IMAGE);
        FILE_EXTENSION_MAP.put("jpeg", FILE_TYPE_IMAGE);
        FILE_EXTENSION_MAP.put("png", FILE_TYPE_IMAGE);
        FILE_EXTENSION_MAP.put("gif", FILE_TYPE_IMAGE);
        FILE_EXTENSION_MAP.put("bmp", FILE_TYPE_IMAGE);
        // 视频
        FILE_EXTENSION_MAP.put("mp4", FILE_TYPE_VIDEO);
        FILE_EXTENSION_MAP.put("avi", FILE_TYPE_VIDEO);
        FILE_EXTENSION_MAP.put("mov", FILE_TYPE_VIDEO);
        FILE_EXTENSION_MAP.put("wmv", FILE_TYPE_VIDEO);
        // 音频
        FILE_EXTENSION_MAP.put("mp3", FILE_TYPE_AUDIO);
        FILE_EXTENSION_MAP.put("wav", FILE_TYPE_AUDIO);
        FILE_EXTENSION_MAP.put("flac", FILE_TYPE_AUDIO);
        // 文件
        FILE_EXTENSION_MAP.put("doc", FILE_TYPE_DOCUMENT);
        FILE_EXTENSION_MAP.put("docx", FILE_TYPE_DOCUMENT);
        // pdf, slide and spreadsheet formats, txt and md all share the document category.
        FILE_EXTENSION_MAP.put("pdf", FILE_TYPE_DOCUMENT);
        FILE_EXTENSION_MAP.put("ppt", FILE_TYPE_DOCUMENT);
        FILE_EXTENSION_MAP.put("pptx", FILE_TYPE_DOCUMENT);
        FILE_EXTENSION_MAP.put("xls", FILE_TYPE_DOCUMENT);
        FILE_EXTENSION_MAP.put("xlsx", FILE_TYPE_DOCUMENT);
        FILE_EXTENSION_MAP.put("txt", FILE_TYPE_DOCUMENT);
        FILE_EXTENSION_MAP.put("md", FILE_TYPE_DOCUMENT);

        // 压缩
        FILE_EXTENSION_MAP.put("zip", FILE_TYPE_COMPACT);
        FILE_EXTENSION_MAP.put("rar", FILE_TYPE_COMPACT);
        FILE_EXTENSION_MAP.put("7z", FILE_TYPE_COMPACT);
        // A key is a single suffix, so for archive.tar.gz only a lookup of gz or tar hits, and
        // both give compact.
        FILE_EXTENSION_MAP.put("gz", FILE_TYPE_COMPACT);
        FILE_EXTENSION_MAP.put("tar", FILE_TYPE_COMPACT);
        FILE_EXTENSION_MAP.put("bz2", FILE_TYPE_COMPACT);
        FILE_EXTENSION_MAP.put("xz", FILE_TYPE_COMPACT);
        // Lookups are case-sensitive, so z matches only the lowercase suffix, and Z returns null.
        FILE_EXTENSION_MAP.put("z", FILE_TYPE_COMPACT);

        // 可执行文件
        FILE_EXTENSION_MAP.put("exe", FILE_TYPE_EXECVE);
        FILE_EXTENSION_MAP.put("bat", FILE_TYPE_EXECVE);
        FILE_EXTENSION_MAP.put("sh", FILE_TYPE_EXECVE);
        FILE_EXTENSION_MAP.put("msi", FILE_TYPE_EXECVE);
        FILE_EXTENSION_MAP.put("apk", FILE_TYPE_EXECVE);
        FILE_EXTENSION_MAP.put("app", FILE_TYPE_EXECVE);

        // 配置文件
        FILE_EXTENSION_MAP.put("properties", FILE_TYPE_PROFILE);
        FILE_EXTENSION_MAP.put("yml", FILE_TYPE_PROFILE);
        FILE_EXTENSION_MAP.put("json", FILE_TYPE_PROFILE);
        FILE_EXTENSION_MAP.put("xml", FILE_TYPE_PROFILE);
        FILE_EXTENSION_MAP.put("ini", FILE_TYPE_PROFILE);
        FILE_EXTENSION_MAP.put("toml", FILE_TYPE_PROFILE);
        FILE_EXTENSION_MAP.put("env", FILE_TYPE_PROFILE);

        // 页面文件
        FILE_EXTENSION_MAP.put("html", FILE_TYPE_WEB);
        FILE_EXTENSION_MAP.put("htm", FILE_TYPE_WEB);
        FILE_EXTENSION_MAP.put("css", FILE_TYPE_WEB);
        FILE_EXTENSION_MAP.put("asp", FILE_TYPE_WEB);
        FILE_EXTENSION_MAP.put("jsp", FILE_TYPE_WEB);

        // 源码文件
        FILE_EXTENSION_MAP.put("java", FILE_TYPE_SOURCE);
        FILE_EXTENSION_MAP.put("py", FILE_TYPE_SOURCE);
        FILE_EXTENSION_MAP.put("c", FILE_TYPE_SOURCE);
        FILE_EXTENSION_MAP.put("cpp", FILE_TYPE_SOURCE);
        FILE_EXTENSION_MAP.put("cs", FILE_TYPE_SOURCE);
        FILE_EXTENSION_MAP.put("php", FILE_TYPE_SOURCE);
        // js is filed under source, not web, while html, htm and css go to web.
        FILE_EXTENSION_MAP.put("js", FILE_TYPE_SOURCE);
        FILE_EXTENSION_MAP.put("swift", FILE_TYPE_SOURCE);


    }
}
