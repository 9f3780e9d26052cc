/*
 * Finds the ZIP end-of-central-directory record at the end of a file and reads fields from it.
 * readEocd first reads only the last 22 bytes, assuming no archive comment, and then reads up to
 * 22 + 65535 bytes. readEocdWithComment loads that tail into a little-endian buffer, and
 * findEocdOffset scans it for the record signature whose comment-length field matches the bytes
 * after it. The result pairs a slice starting at the record with its absolute file offset. The
 * getters read the central directory offset and size from that slice, and every buffer reader
 * demands little-endian order.
 */
package com.belmeno.mgpa.gradish;

import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

/**
 * {@link ZipEocdReader} 作为一个寻找 ZIP 文件 EOCD 记录的工具类。
 */
public abstract class ZipEocdReader {

    // "PK\6\7", read as a big-endian int
    private static final int ZIP64_EOCD_LOCATOR_SIG = 0x504b0607;



    /**
     * 在 ZIP 文件尾部查找 EOCD 记录
     * @param randomAccessFile ZIP 文件
     * @return 返回 EOCD 和它在文件中的偏移量
     * @throws IOException 读取异常
     */
    static Pair2 readEocd(RandomAccessFile randomAccessFile) throws IOException {
        // Files shorter than the 22-byte minimum record cannot contain it.
        if (randomAccessFile.length() < 22) {
            return null;
        }
        // Trying a zero-length comment first means most archives need only a 22-byte read instead
        // of about 64 KiB.
        Pair2 pair = readEocdWithComment(randomAccessFile, 0);
        if (pair != null) {
            return pair;
        }
        return readEocdWithComment(randomAccessFile, 65535);
    }

    private static int findEocdOffset(ByteBuffer buffer) {
        checkLittleEndian(buffer);
        int capacity = buffer.capacity();
        if(capacity < 22){
            return -1;
        }else {
            int lastOffset = capacity - 22;
            int maxCommentLength = Math.min(lastOffset, 65535);
            for (int commentLength = 0; commentLength <= maxCommentLength; commentLength++) {
                int eocdOffset = lastOffset - commentLength;
                // The scan tries comment lengths from 0 upward, which moves the candidate record
                // backwards from the end. For example, a 30-byte buffer has lastOffset 8, and a
                // comment length of 3 tests offset 5, whose length field at 25 must read 3.
                if(buffer.getInt(eocdOffset) == 0x06054b50
                        && readUnsignedShort(buffer, eocdOffset + 20) == commentLength){
                    return eocdOffset;
                }
            }
            return -1;
        }
    }

    public static long getCentralDirectoryOffset(ByteBuffer eocd) {
        checkLittleEndian(eocd);
        // The central directory offset is the unsigned 32-bit field 16 bytes into the record.
        return readUnsignedInt(eocd, eocd.position() + 16);
    }

    public static long getCentralDirectorySize(ByteBuffer eocd) {
        checkLittleEndian(eocd);
        // The central directory size is the unsigned 32-bit field 12 bytes into the record.
        return readUnsignedInt(eocd, eocd.position() + 12);
    }

    private static Pair2 readEocdWithComment(RandomAccessFile file, int maxCommentLength) throws IOException {
        if (maxCommentLength < 0 || maxCommentLength > 65535) {
            throw new IllegalArgumentException("maxCommentSize: " + maxCommentLength);
        } else {
            long fileLength = file.length();
            if (fileLength < 22) {
                return null;
            } else {
                // For a 100-byte file with a limit of 65535, commentLength is 78, bufferLength is
                // 100 and readStart is 0.
                int commentLength = (int)Math.min((long)maxCommentLength, fileLength - 22);
                int bufferLength = 22 + commentLength;
                ByteBuffer buffer = ByteBuffer.allocate(bufferLength);
                buffer.order(ByteOrder.LITTLE_ENDIAN);
                long readStart = fileLength - (long)bufferLength;
                file.seek(readStart);
                file.readFully(buffer.array(), buffer.arrayOffset(), buffer.capacity());
                int eocdOffsetInBuffer = findEocdOffset(buffer);
                if (eocdOffsetInBuffer == -1) {
                    return null;
                } else {
                    ((Buffer)buffer).position(eocdOffsetInBuffer);
                    // The slice starts at the record and shares the buffer's bytes. A slice always
                    // starts in big-endian order, so the next line restores little-endian for the
                    // getters.
                    ByteBuffer eocdBuf = buffer.slice();
                    eocdBuf.order(ByteOrder.LITTLE_ENDIAN);
                    return Pair2.of(eocdBuf, readStart + (long)eocdOffsetInBuffer);
                }
            }
        }
    }

    public static long readUnsignedInt(ByteBuffer buffer, int position) {
        // The mask keeps the value unsigned; for example, an int of -1 becomes 4294967295.
        long result = (long)buffer.getInt(position) & 4294967295L;
        return result;
    }

    public static final boolean hasSignatureAt(RandomAccessFile f, long archive) throws IOException {
        // Checks the 4 bytes located 20 bytes before the given offset. Offsets below 20 return
        // false without reading.
        long offset = archive - 20L;
        if (offset < 0) {
            return false;
        } else {
            f.seek(offset);
            int sig = f.readInt();
            return sig == ZIP64_EOCD_LOCATOR_SIG;
        }
    }

    public static void checkLittleEndian(ByteBuffer buffer) {
        // Throwing here stops multi-byte fields from being read silently in the wrong byte order.
        if (buffer.order() != ByteOrder.LITTLE_ENDIAN) {
            throw new IllegalArgumentException("ByteBuffer byte order must be little endian");
        }
    }

    public static int readUnsignedShort(ByteBuffer buffer, int position) {
        // The mask maps the signed short into the range 0..65535, so 0xFFFF reads as 65535, not
        // -1.
        return (buffer.getShort(position)) & '\uffff';
    }
}
