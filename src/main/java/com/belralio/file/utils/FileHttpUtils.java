/*
 * Fetches a URL with one shared OkHttp client and turns every failure into a FileException. A
 * caller therefore gets either an exception or a successful response that it must close.
 */
package com.belralio.file.utils;

import com.belralio.file.exception.FileException;

import java.io.IOException;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

/**
 * 文件HTTP工具
 */
public class FileHttpUtils {

    /**
     * One client for the whole class, so all calls share its connection pool.
     */
    private static final OkHttpClient CLIENT = new OkHttpClient();

    private FileHttpUtils() {

    }

    /**
     * GET请求，响应非2xx时抛出异常，调用方负责关闭响应体
     *
     * @param url 地址
     * @return 响应
     */
    public static Response doGet(String url) {
        Response response;
        try {
            // OkHttp's Request.Builder.url throws IllegalArgumentException on a malformed URL,
            // which is why that exception is caught alongside IOException.
            response = CLIENT.newCall(new Request.Builder().url(url).get().build()).execute();
        } catch (IOException | IllegalArgumentException e) {
            throw new FileException("文件获取失败：" + e.getMessage());
        }
        if (!response.isSuccessful()) {
            // Closed here because the caller never receives a failed response and so could not
            // release it.
            response.close();
            throw new FileException("文件获取失败：" + response.code());
        }
        return response;
    }
}
