/*
 * String helpers for object-storage URLs. They percent-encode and decode with UTF-8 and cut an
 * endpoint or file URL at fixed dots and slashes to get a region, object key, file name or
 * directory. They also build a bucket-prefixed host URL.
 */
package com.belralio.file.utils;

import com.belralio.file.exception.FileException;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.UUID;

import org.apache.commons.lang3.StringUtils;

/**
 * 文件地址工具
 */
public class FileUrlUtils {

    private FileUrlUtils() {

    }

    // 标准的URL编码
    private static final String DEFAULT_ENCODING = StandardCharsets.UTF_8.displayName();


    /**
     * url编码
     *
     * @param url
     * @return
     */
    public static String encodeUrl(String url) {
        String encodedUrl = null;
        try {
            encodedUrl = URLEncoder.encode(url, DEFAULT_ENCODING);
        } catch (UnsupportedEncodingException e) {
            throw new FileException("URL编码失败");
        }
        // URLEncoder does form encoding, so a space becomes "+" and "*" is left as it is. A
        // literal "+" has already become "%2B", so this replace only rewrites spaces: "a b*c" ends
        // as "a%20b%2Ac".
        return encodedUrl.replace("+", "%20").replace("*", "%2A")
                .replace("~", "%7E").replace("/", "%2F");
    }

    /**
     * url解码
     *
     * @param str
     * @return
     */
    public static String decodeUrl(String str) {
        try {
            return URLDecoder.decode(str, DEFAULT_ENCODING);
        } catch (UnsupportedEncodingException e) {
            throw new FileException("解码失败");
        }
    }


    /**
     * 从URL获取地区信息
     *
     * @param url
     * @return
     */
    public static String getRegionFromEndpoint(String url) {
        // 找到最后一个点的位置
        int lastDotIndex = url.lastIndexOf(".");
        // 找到倒数第二个点的位置
        int secondLastDotIndex = url.lastIndexOf(".", lastDotIndex - 1);
        //三个点的位置
        int thirdLastDotIndex = url.lastIndexOf(".", secondLastDotIndex - 1);
        // 截取倒数第三个点与倒数第二个点之间的地区子字符串
        return url.substring(thirdLastDotIndex + 1, secondLastDotIndex);
    }

    /**
     * 将文件url切割 得到文件相对于存储桶的路径
     *
     * @param fileUrl
     * @return
     */
    public static String getFilePathFromFileUrl(String fileUrl) {
        int index = fileUrl.indexOf("/", fileUrl.indexOf("//") + 2) + 1;
        return fileUrl.substring(index); // 从域名后的 "/" 后的第一个字符开始截取到字符串末尾
    }

    /**
     * 从文件url获取文件名
     *
     * @param fileUrl
     * @return
     */
    public static String getFileNameFromFileUrl(String fileUrl) {
        if (StringUtils.isBlank(fileUrl)) {
            throw new FileException("URL不能为空");
        }
        // 去掉签名等查询参数，并解码被编码的文件路径
        int queryIndex = fileUrl.indexOf("?");
        fileUrl = decodeUrl(queryIndex == -1 ? fileUrl : fileUrl.substring(0, queryIndex));
        int index = fileUrl.lastIndexOf("/");
        if (index == -1) {
            return UUID.randomUUID().toString();
        }
        return fileUrl.substring(index + 1);
    }


    /**
     * 从文件URL中获取文件目录
     *
     * @param fileUrl
     * @return
     */
    public static String getFileDirectoryFormFileUrl(String fileUrl) {
        int begin = fileUrl.indexOf("/", 10);
        int end = fileUrl.lastIndexOf("/");
        return fileUrl.substring(begin + 1, end + 1);
    }


    /**
     * 拼接url
     *
     * @param endpoint    地址
     * @param bucketName  仓库
     * @param newFileName 文件名字
     * @return
     */
    public static String spliceURL(String endpoint, String bucketName, String newFileName) {
        int index = endpoint.indexOf("//") + 2;
        StringBuilder url = new StringBuilder(endpoint.substring(0, index));
        return url.append(bucketName).append(".").append(endpoint.substring(index)).append("/").append(newFileName).toString();
    }

}
