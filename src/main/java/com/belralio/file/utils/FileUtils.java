/*
 * Builds storage names for uploads and handles local paths and files. getNewFilename checks the
 * extension through FileChecker. It then joins the category prefix, a yyyy/MM/dd date path from
 * the local clock, and a millisecond timestamp with the original extension, and puts an optional
 * folder in front. The other methods cut paths at the last "/" or "-", resolve paths against the
 * working directory or classpath root, create files with their parents, and copy files through
 * channels. A timestamp that an earlier name already took moves on by one, so names made in the
 * same millisecond differ.
 */
package com.belralio.file.utils;

import com.belralio.file.exception.FileException;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.channels.FileChannel;
import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.util.List;
import java.util.concurrent.atomic.AtomicLong;

import org.apache.commons.lang3.StringUtils;
import org.springframework.util.ResourceUtils;

/**
 * 文件工具
 */
public class FileUtils {

    private FileUtils() {

    }

    // 上一个文件名用过的时间戳，同一毫秒内的文件名不重复
    private static final AtomicLong LAST_TIMESTAMP = new AtomicLong();


    /**
     * 将文件名进行转化 + 获取一个随机的文件名 默认使用 / 和 . 作为分割点
     *
     * @param fileName 原始文件名
     * @return 转换后的文件名    示例 2024/02/23/2222.txt
     */
    public static String convertFileName(String fileName) {
        // Passing "/" makes the date part a nested yyyy/MM/dd path.
        return convertFileName(fileName, "/");
    }


    /**
     * 将文件名进行转化 + 获取一个随机的文件名 默认使用 . 作为分割点
     *
     * @param fileName  原始文件名
     * @param separator /
     * @return 转换后的文件名    示例 2024/02/23/2222.txt (使用 / 进行测试)
     */
    public static String convertFileName(String fileName, String separator) {
        return convertFileName(fileName, separator, ".");
    }


    /**
     * 将文件名进行转化 + 获取一个随机的文件名
     *
     * @param fileName  原始文件名
     * @param separator 分割符
     * @param dot       .
     * @return 转换后的文件名    示例 2024/02/23/2222.txt (使用 / 进行测试)
     */
    public static String convertFileName(String fileName, String separator, String dot) {
        // 获取当前年月日
        LocalDate currentDate = LocalDate.now();
        String formattedDate = currentDate.format(DateTimeFormatter.ofPattern("yyyy" + separator + "MM" + separator + "dd"));

        // 生成随机文件名
        String randomFilename = getRandomFilename(fileName, dot);

        // The separator only goes between year, month and day, while date and name are always
        // joined with "/". So separator "-" gives "yyyy-MM-dd/<millis>.txt".
        return String.format("%s/%s", formattedDate, randomFilename);
    }


    /**
     * 获取随机文件名字，默认使用 . 作为分割点
     *
     * @param fileName 原始文件名
     * @return 随机文件名字  1234223.txt
     */
    public static String getRandomFilename(String fileName) {
        return getRandomFilename(fileName, ".");
    }


    /**
     * 获取随机文件名字
     *
     * @param fileName 原始文件名
     * @param dot      .
     * @return 随机文件名字  1234223.txt
     */
    public static String getRandomFilename(String fileName, String dot) {
        // 获取当前系统时间的毫秒数，已被用过时顺延
        long timestamp = LAST_TIMESTAMP.updateAndGet(last -> Math.max(last + 1, System.currentTimeMillis()));

        // 获取文件后缀
        String fileExtension = getFileExtension(fileName, dot);

        // 拼接时间戳和文件后缀
        return timestamp + dot + fileExtension;
    }


    /**
     * 获取文件后缀名，默认使用 . 作为分割点
     *
     * @param fileName
     * @return 文件后缀名
     */
    public static String getFileExtension(String fileName) {
        return getFileExtension(fileName, ".");
    }

    /**
     * 传入文件名 + 分割点
     * 获取文件后缀名
     *
     * @param fileName
     * @param dot      .
     * @return 文件后缀名   没有后缀时抛出异常
     */
    public static String getFileExtension(String fileName, String dot) {
        if (fileName == null) {
            throw new FileException("获取文件后缀失败，文件名不能为空");
        }
        // 获取 . 的最后一次出现位置
        int lastDotIndex = fileName.lastIndexOf(dot);
        // 检查 . 是否存在，并且位置不在最后一个字符
        if (lastDotIndex == -1 || lastDotIndex >= fileName.length() - 1) {
            throw new FileException("获取文件后缀失败");
        }
        // The extension is the text after the last occurrence of dot, without the dot: "a.tar.gz"
        // gives "gz", while "readme" and "a." throw above.
        return fileName.substring(lastDotIndex + 1);
    }

    /**
     * 针对文件上传接口 + 新文件文件夹
     * 获取新文件名
     * 输入为：上传的文件路径，例如 D:/xxx.txt
     *
     * @param type     每个配置中支持的文件类型
     * @param folder   文件夹
     * @param filePath 上传的文件路径
     * @return filePath 文件的新路径
     */
    public static String getNewFilename(List<String> type, String folder, String filePath) {
        // 获取当前上传文件的格式类别
        String category = FileChecker.checkFileTypeAndGetCategory(type, filePath);
        //进行文件名的转化
        String newFileName = category + convertFileName(filePath);
        // The folder is prefixed with no separator added, so it needs its own trailing "/": folder
        // "docs/" gives "docs/<category>/yyyy/MM/dd/<millis>.png".
        if (StringUtils.isNotBlank(folder)) {
            // 拼接新文件的路径  文件夹路径（可以为空） + 正常路径
            newFileName = folder + newFileName;
        }
        return newFileName;
    }


    /**
     * 针对文件上传接口
     * 获取新文件名
     * 输入为：上传的文件路径，例如 D:/xxx.txt
     *
     * @param type     每个配置中支持的文件类型
     * @param filePath 上传的文件路径
     * @return filePath 文件的新路径
     */
    public static String getNewFilename(List<String> type, String filePath) {
        // 获取当前上传文件的格式类别
        String category = FileChecker.checkFileTypeAndGetCategory(type, filePath);
        // 进行文件名的转化
        return category + convertFileName(filePath);

    }

    /**
     * 获取输出目录
     *
     * @param filePath
     * @return
     */
    public static String getFileDirectory(String filePath) {
        int index = filePath.lastIndexOf("/");
        // Only "/" counts as a separator, so a path written with backslashes throws. "D:/a/b.zip"
        // gives "D:/a/", and the trailing slash is kept for later concatenation.
        if (index == -1 || index >= filePath.length() - 1) {
            throw new FileException("获取文件目录失败");
        }
        return filePath.substring(0, index + 1);
    }


    /**
     * 获取文件名 也就是最后一个 / 后面的内容
     *
     * @param filePath
     * @return
     */
    public static String getFilename(String filePath) {
        // Null comes back as null, while a path with no "/" or ending in "/" throws; "D:/a/b.zip"
        // gives "b.zip".
        if (filePath == null) {
            return null;
        }
        // 获取最后一个 / 的位置
        int lastSlashIndex = filePath.lastIndexOf("/");
        if (lastSlashIndex == -1 || lastSlashIndex >= filePath.length() - 1) {
            throw new FileException("获取文件名失败");
        }
        // 使用substring方法截取最后一个 / 后面的内容
        return filePath.substring(lastSlashIndex + 1);
    }

    /**
     * 获取到 分片文件名 直接截取 - 前面的内容即可
     *
     * @param chunkPath
     * @return
     */
    public static String getFilePathFromChunkPath(String chunkPath) {
        // Undoes the chunk naming of FileSplitter.saveSplit by cutting at the last dash:
        // "D:/a/b.zip-chunk00003" gives "D:/a/b.zip". With no dash, substring(0, -1) throws
        // StringIndexOutOfBoundsException.
        int lastDashIndex = chunkPath.lastIndexOf("-");
        return chunkPath.substring(0, lastDashIndex);
    }


    /**
     * 文件不存在时创建文件及其父目录
     *
     * @param file
     */
    public static void createFile(File file) {

        // 文件不存在,直接创建，并创建目录
        if (!file.exists()) {
            //创建目录
            try {
                // 获取文件的父目录
                File parentDir = file.getParentFile();

                // 如果父目录不存在，则尝试创建
                if (parentDir != null && !parentDir.exists()) {
                    // mkdirs returns false if any directory could not be made, and also when another
                    // caller made it first: only a directory that is still missing is a failure.
                    boolean dirsCreated = parentDir.mkdirs();
                    if (!dirsCreated && !parentDir.isDirectory()) {
                        throw new FileException("目录创建失败");
                    }
                }

                // 创建文件
                boolean fileCreated = file.createNewFile();
                // createNewFile returns false when another caller created the file by this point;
                // only a file that is still missing is a failure.
                if (!fileCreated && !file.isFile()) {
                    throw new FileException("文件创建失败");
                }
            } catch (IOException ex) {
                throw new FileException("文件创建失败");
            }
        }
    }


    /**
     * 根据资源路径获取绝对路径
     *
     * @param relativePath
     * @return
     */
    public static String getAbsolutePath(String relativePath) {
        // The path is relative to the JVM working directory and joined with "/" on every platform.
        String absolutePath = System.getProperty("user.dir");
        return String.format("%s/%s", absolutePath, relativePath);
    }


    /**
     * 获取静态资源编译后的绝对路径
     *
     * @param relativePath
     * @return
     */
    public static String getCompileAbsolutePath(String relativePath) {
        try {
            // Resolves the classpath root to a location on disk. ResourceUtils throws
            // FileNotFoundException when it cannot resolve it to a file, and that becomes a
            // FileException.
            File file = ResourceUtils.getFile("classpath:");
            String compilePath = file.getAbsolutePath();
            compilePath += "/" + relativePath;
            return compilePath;
        } catch (FileNotFoundException e) {
            throw new FileException("获取路径失败");
        }
    }


    /**
     * 将文件绝对路径转成本地文件路径
     * @param filePath
     * @return
     */
    public static String getLocalFileUrl(String filePath){
        String target = "static";
        // Cuts at the first "static" in the path: "/srv/app/static/img/a.png" gives "/img/a.png",
        // and a path without it comes back unchanged.
        int index = filePath.indexOf(target);
        if(index != -1){
            return filePath.substring(index + target.length());
        }
        return filePath;
    }


    /**
     * 复制文件
     * @param sourceFilePath
     * @param targetFilePath
     * @throws IOException
     */
    public static void copyFile(String sourceFilePath, String targetFilePath) throws IOException {
        try (FileInputStream fis = new FileInputStream(sourceFilePath);
             FileOutputStream fos = new FileOutputStream(targetFilePath);
             FileChannel in = fis.getChannel();
             FileChannel out = fos.getChannel()) {
            // FileOutputStream creates or truncates the target. The whole source, from position 0
            // for in.size() bytes, is then handed to the channel in one call.
            out.transferFrom(in, 0, in.size());
        }
    }
}
