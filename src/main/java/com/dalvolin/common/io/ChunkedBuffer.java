package com.dalvolin.common.io;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Arrays;

/**
 * 按块从输入流读取数据的缓冲区
 */
public class ChunkedBuffer extends ByteArrayOutputStream {

    public ChunkedBuffer(int initialSize) {
        super(Math.max(initialSize, 32));
    }

    /**
     * 从输入流读取最多 maxBytes 个字节追加到缓冲区
     *
     * @return 本次读到的字节数，流结束时返回-1
     */
    public synchronized int read(InputStream in, int maxBytes) throws IOException {
        if (maxBytes <= 0) {
            return 0;
        }
        if (buf.length - count < maxBytes) {
            buf = Arrays.copyOf(buf, count + maxBytes);
        }
        int n = in.read(buf, count, maxBytes);
        if (n > 0) {
            count += n;
        }
        return n;
    }
}
