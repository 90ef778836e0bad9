/*
 * Hands out an alternating 0, 1, 0, 1 sequence shared by all threads, taken from the low bit of a
 * synchronized static counter.
 */
package com.belralio.file.utils;

public class FileCounter {

    private FileCounter() {

    }

    private static int counter = 0;

    /**
     * 每次会返回下一个值 要么是0 要么是1
     *
     * @return
     */
    public static synchronized int getNext() {
        if (counter == Integer.MAX_VALUE) {
            counter = 0;
        }
        int result = counter & 1;
        counter++;
        return result;
    }
}
