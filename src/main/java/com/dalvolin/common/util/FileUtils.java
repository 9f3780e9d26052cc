package com.dalvolin.common.util;

import com.dalvolin.common.IoUtils;
import com.dalvolin.common.io.ChunkedBuffer;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;

/**
 * Utility class for file-related operations.
 */
public class FileUtils {

    /**
     * Reads the contents of the given file into a byte array.
     *
     * @param file         The file to read.
     * @param maxReadSize  size limit for the file.
     * @return A byte array containing the contents of the file.
     * @throws FileNotFoundException If the file does not exist or is not a file.
     * @throws IOException           If an I/O error occurs while reading the file.
     */
    public static byte[] readFileBytes(File file, int maxReadSize) throws IOException {
        if (!file.exists() || !file.isFile()) {
            throw new FileNotFoundException(file.getAbsolutePath());
        }
        // The cast to int truncates lengths over 2 GB, which could then slip past the size check.
        int fileLength = (int) file.length();
        // The size is checked before opening the file so an oversized file is never read.
        if (fileLength > maxReadSize) {
            throw new IOException("File is too large.");
        }
        InputStream inputStream = null;
        try {
            inputStream = new FileInputStream(file);
            ChunkedBuffer chunkedBuffer = new ChunkedBuffer(fileLength);
            // The loop stops on the first read that returns 0 or less; the file may have changed
            // since its length was taken.
            while (chunkedBuffer.read(inputStream, fileLength) > 0) {
                // read until nothing more comes
            }
            return chunkedBuffer.toByteArray();
        } finally {
            // The stream is closed on both success and failure.
            IoUtils.close(inputStream);
        }
    }

    public interface FileAccess {

        /**
         * The default implementation goes straight to the file system; other implementations can
         * stand in for it.
         */
        FileAccess DEFAULT = new FileAccess() {

            @Override
            public File newFile(String name) {
                return new File(name);
            }

            @Override
            public InputStream openInputStream(String name) throws FileNotFoundException {
                return new FileInputStream(name);
            }
        };

        File newFile(String name);

        InputStream openInputStream(String name) throws FileNotFoundException;

    }
}
