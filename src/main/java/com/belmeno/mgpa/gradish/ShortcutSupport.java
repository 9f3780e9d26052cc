package com.belmeno.mgpa.gradish;

import com.belmeno.mgpa.toolkit.util.CloserUtil;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;

/**
 * Reads values stored by id in an APK's signing block, the id-value pairs that sit right before
 * the ZIP central directory and end with the magic "APK Sig Block 42".
 */
public class ShortcutSupport {
    private static final long MAGIC_LO = 0x20676953204b5041L;
    private static final long MAGIC_HI = 0x3234206b636f6c42L;

    /**
     * The value under the id as UTF-8 text; null when the file has no signing block or no such id.
     */
    public static String readValue(File apk, int id) {
        RandomAccessFile file = null;
        try {
            file = new RandomAccessFile(apk, "r");
            Pair2 eocd = ZipEocdReader.readEocd(file);
            if (eocd == null || ZipEocdReader.hasSignatureAt(file, (Long) eocd.getSecond())) {
                return null;
            }
            long cdOffset = ZipEocdReader.getCentralDirectoryOffset((ByteBuffer) eocd.getFirst());
            if (cdOffset < 32) {
                return null;
            }
            ByteBuffer footer = read(file, cdOffset - 24, 24);
            if (footer.getLong(8) != MAGIC_LO || footer.getLong(16) != MAGIC_HI) {
                return null;
            }
            long blockSize = footer.getLong(0);
            if (blockSize < 24 || blockSize > cdOffset - 8) {
                return null;
            }
            // Pairs run from after the leading size field to before the footer.
            ByteBuffer pairs = read(file, cdOffset - blockSize, (int) blockSize - 24);
            while (pairs.remaining() >= 12) {
                long length = pairs.getLong();
                if (length < 4 || length > pairs.remaining()) {
                    return null;
                }
                int pairId = pairs.getInt();
                int valueLength = (int) length - 4;
                if (pairId == id) {
                    byte[] value = new byte[valueLength];
                    pairs.get(value);
                    return new String(value, StandardCharsets.UTF_8);
                }
                pairs.position(pairs.position() + valueLength);
            }
        } catch (IOException | RuntimeException e) {
            e.printStackTrace();
        } finally {
            CloserUtil.close(file);
        }
        return null;
    }

    private static ByteBuffer read(RandomAccessFile file, long offset, int length) throws IOException {
        ByteBuffer buffer = ByteBuffer.allocate(length).order(ByteOrder.LITTLE_ENDIAN);
        file.seek(offset);
        file.readFully(buffer.array());
        return buffer;
    }
}
