/*
 * Splits a local file or any input stream into numbered chunk files, merges chunk files back into
 * one file, and deletes them. Every split path ends in saveSplit, which names each chunk after the
 * source with "-chunk" and a five-digit index counted from 0, so chunk paths sorted by name are in
 * index order. mergeFileChunk joins chunks in the order of the list it is given, and
 * deleteFileChunk then removes them. FileUtils.getFilePathFromChunkPath recovers the source path
 * by cutting at the last dash.
 */
package com.belralio.file.utils;

import com.belralio.file.exception.FileException;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.List;

/**
 * 上传分片工具
 */
public class FileSplitter {

    public static void main(String[] args) {
        // 设置要分割的文件路径，分片文件保存在同一目录下
        String filePath = "D:/用户/sample-user/Downloads/alipay-demo-master.zip";
        // 设置每个文件块的大小（字节）
        int chunkSize = 5 * 1024 * 1024;
        // 5 * 1024 * 1024 is 5,242,880 bytes per chunk, and the two-argument overload writes the
        // chunks beside the source file.
        FileSplitter.splitStream(chunkSize, filePath);
        System.out.println("分片完成");
    }

    /**
     * 读取本地文件并分片，分片文件保存在文件所在目录
     *
     * @param chunkSize
     * @param filePath
     */
    public static void splitFile(int chunkSize, String filePath) {
        // The directory keeps its trailing slash, which saveSplit needs because it joins directory
        // and chunk name by plain concatenation.
        String fileDirectory = FileUtils.getFileDirectory(filePath);
        try {
            splitFile(chunkSize, filePath, fileDirectory);
        } catch (IOException e) {
            throw new FileException("分片失败");
        }
    }

    /**
     * 读取本地文件并分片
     *
     * @param chunkSize       分片大小
     * @param filePath        文件路径
     * @param outputDirectory 分片文件存放路径
     * @throws IOException
     */
    public static void splitFile(int chunkSize, String filePath, String outputDirectory) throws IOException {
        File file = new File(filePath);
        // 文件不存在
        if (!file.exists()) {
            throw new FileException("文件不存在");
        }
        String filename = FileUtils.getFilename(filePath);
        // One buffer is reused for every chunk, and only the first bytesRead bytes of each read
        // are written. So the last chunk can be shorter, and an empty file yields no chunks.
        byte[] buffer = new byte[chunkSize];
        int bytesRead;
        int chunkIndex = 0;
        try (FileInputStream fis = new FileInputStream(file)) {
            while ((bytesRead = fis.read(buffer)) != -1) {
                //保存分片文件
                saveSplit(outputDirectory, filename, buffer, bytesRead, chunkIndex++);
            }
        }
    }

    /**
     * 以流的方式读取文件并分片，分片文件保存在文件所在目录
     *
     * @param chunkSize
     * @param filePath
     */
    public static void splitStream(int chunkSize, String filePath) {
        String fileDirectory = FileUtils.getFileDirectory(filePath);
        try {
            splitStream(chunkSize, filePath, fileDirectory);
        } catch (IOException e) {
            throw new FileException("分片失败: " + e.getMessage());
        }
    }

    /**
     * @param chunkSize       分片大小
     * @param filePath        文件路径
     * @param outputDirectory 分片文件存放路径
     * @throws IOException
     */
    public static void splitStream(int chunkSize, String filePath, String outputDirectory) throws IOException {
        // 从本地文件获取流
        splitStream(chunkSize, Files.newInputStream(Paths.get(filePath)), outputDirectory,
                FileUtils.getFilename(filePath));
    }


    /**
     * 将inputStream按分片大小写入分片文件，完成后关闭流
     *
     * @param chunkSize
     * @param inputStream
     * @param outputDirectory
     * @param filename
     * @throws IOException
     */
    public static void splitStream(int chunkSize, InputStream inputStream, String outputDirectory,
                                   String filename) throws IOException {
        byte[] buffer = new byte[chunkSize];
        int chunkIndex = 0;
        int bytesRead;
        // readNBytes fills the whole buffer unless the stream ends, so short reads of a network
        // stream still give chunks of chunkSize bytes.
        try {
            while ((bytesRead = inputStream.readNBytes(buffer, 0, chunkSize)) > 0) {
                saveSplit(outputDirectory, filename, buffer, bytesRead, chunkIndex++);
            }
        } finally {
            // The stream is closed here after the last chunk or a failure, so callers must not reuse
            // it.
            inputStream.close();
        }
    }

    /**
     * 保存切片文件
     *
     * @param outputDirectory 目标存储路径
     * @param filename        原文件名字
     * @param buffer
     * @param bytesRead
     * @param chunkNumber
     */
    public static void saveSplit(String outputDirectory, String filename, byte[] buffer, int bytesRead, int chunkNumber) {
        FileOutputStream fos = null;
        try {
            // For filename "a.zip" and chunkNumber 12 this gives "a.zip-chunk00012".
            String chunkFileName = String.format("%s-chunk%05d", filename, chunkNumber);
            File chunkFile = new File(outputDirectory + chunkFileName);
            // FileOutputStream creates or truncates the chunk file, so splitting again overwrites
            // chunks that have the same index.
            fos = new FileOutputStream(chunkFile);
            fos.write(buffer, 0, bytesRead);
        } catch (IOException e) {
            throw new FileException(e.getMessage());
        } finally {
            try {
                if (fos != null) {
                    fos.close();
                }
            } catch (IOException e) {
                throw new FileException(e.getMessage());
            }
        }
    }


    /**
     * 将所有分片文件按顺序合并
     * 输出文件路径 带文件名
     *
     * @param filename
     * @param keyList  分片文件key集合
     */
    public static void mergeFileChunk(String filename, List<String> keyList) {
        // Missing parent directories are created first; FileOutputStream then truncates the file,
        // so any earlier content is replaced.
        File file = new File(filename);
        // 文件不存在 提前创建目录
        FileUtils.createFile(file);
        try (FileOutputStream fos = new FileOutputStream(file);
             BufferedOutputStream bos = new BufferedOutputStream(fos)) {
            // Chunks are appended strictly in list order, so the caller must sort the keys by
            // index, with -chunk00000 before -chunk00001.
            for (String key : keyList) {
                File chunkFile = new File(key);
                try (FileInputStream fis = new FileInputStream(chunkFile);
                     BufferedInputStream bis = new BufferedInputStream(fis)) {
                    byte[] buffer = new byte[1024];
                    int bytesRead;
                    while ((bytesRead = bis.read(buffer)) != -1) {
                        bos.write(buffer, 0, bytesRead);
                    }
                }
            }
        } catch (IOException e) {
            throw new FileException("分片合并失败: " + e.getMessage());
        }
    }


    /**
     * 删除服务器上的分片文件
     *
     * @param keyList 分片文件key集合
     */
    public static void deleteFileChunk(List<String> keyList) {
        // Deletion stops at the first key that is missing or cannot be deleted; keys before it are
        // already gone and later ones stay.
        for (String key : keyList) {
            File file = new File(key);
            if (file.exists()) {
                if (!file.delete()) {
                    throw new FileException(String.format("分片文件 { %s } 删除失败", file.getAbsolutePath()));
                }
            } else {
                throw new FileException(String.format("分片文件 { %s } 不存在", file.getAbsolutePath()));
            }
        }
    }

}
