/*
 * Wraps a java.io.File as a StorageFile and maps each operation onto the File and its streams.
 * readAll delegates to readBytes with no limit, and child creates this directory before returning
 * a wrapper for the named entry.
 */
package com.dalvolin.common.storage;

import com.dalvolin.common.IoUtils;

import java.io.Closeable;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * 创建 StorageFile 对象的工具类
 *
 */
public class StorageFiles {

    /**
     * 创建基于文件的 StorageFile 对象
     * @param file 文件
     * @return StorageFile 对象
     */
    public static StorageFile fromFile(File file) {
        return new FileBackedStorageFile(file);
    }

    private static class FileBackedStorageFile implements StorageFile {

        private final File file;

        /**
         * 构造函数
         * @param file 要封装的文件
         */
        FileBackedStorageFile(File file) {
            this.file = file;
        }

        @Override
        public boolean exists() {
            return file.exists();
        }

        @Override
        public InputStream openInput() throws FileNotFoundException {
            return new FileInputStream(file);
        }

        @Override
        public OutputStream openOutput() throws FileNotFoundException {
            // FileOutputStream truncates an existing file.
            return new FileOutputStream(file);
        }

        @Override
        public boolean delete() {
            return file.delete();
        }

        @Override
        public byte[] readAll() throws IOException {
            return readBytes(0);
        }

        @Override
        public String getPath() {
            return file.getAbsolutePath();
        }

        @Override
        public StorageFile child(String name) {
            if (!file.exists() || !file.isDirectory()) {
                // The mkdirs result is ignored, so the child wrapper is returned whether or not
                // the directory was created.
                file.mkdirs();
            }
            return new FileBackedStorageFile(new File(file, name));
        }

        /**
         * 读取文件内容
         *
         * @param maxLength 最大读取长度。&lt;=0表示无限制
         * @return 返回读取到的内容。如果文件长度超过 maxLength，或未能读取完整，返回null
         * @throws IOException 读取文件失败
         */
        @Override
        public byte[] readBytes(int maxLength) throws IOException {
            // A nonexistent file reports length 0, and the FileInputStream below then throws
            // FileNotFoundException.
            int fileLength = (int)file.length();
            // Example: a 100-byte file with maxLength 64 returns null without being opened;
            // maxLength 0 skips this check.
            if (maxLength > 0 && fileLength > maxLength) {
                return null;
            }
            InputStream inputStream = new FileInputStream(file);
            try {
                byte[] result = new byte[fileLength];
                // Makes a single read call and returns null if it yields fewer than fileLength
                // bytes; an empty file gives an empty array, since reading into a zero-length
                // buffer returns 0.
                return inputStream.read(result) == fileLength ? result : null;
            } finally {
                // The stream is closed whether reading succeeds or throws.
                IoUtils.closeQuietly((Closeable) inputStream);
            }
        }

    }

}
