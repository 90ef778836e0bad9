/*
 * Unchecked exception that carries only a message, thrown by the file request classes.
 */
package com.belralio.file.exception;

/**
 * 文件自定义异常
 */
public class FileException extends RuntimeException{
    public FileException(String message) {
        super(message);
    }
}
