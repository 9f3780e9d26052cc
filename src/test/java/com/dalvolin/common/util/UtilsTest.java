package com.dalvolin.common.util;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.util.JsonReader;

import com.dalvolin.common.JsonSerializable;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.StringReader;
import java.math.BigInteger;
import java.util.Calendar;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class UtilsTest {

    @Test
    public void md5GivesTheKnownDigest() throws Exception {
        assertEquals("900150983cd24fb0d6963f7d28e17f72", String.format("%032x", new BigInteger(1, HashUtils.md5("abc".getBytes()))));
    }

    @Test
    public void jwtPayloadIsDecodedFromUrlSafeBase64() {
        assertEquals("{\"sub\":\"u1\"}", JwtUtils.decodePayload("eyJhbGciOiJIUzI1NiJ9.eyJzdWIiOiJ1MSJ9.c2ln"));
        assertNull(JwtUtils.decodePayload("no-dots"));
    }

    @Test
    public void timeIsFormattedByFlags() {
        Calendar cal = Calendar.getInstance(TimeUtils.CST);
        cal.setTimeInMillis(0);
        assertEquals("1970-01-01 08:00:00 +8", TimeUtils.format(cal, 7));
        assertEquals("08:00:00", TimeUtils.format(cal, 2));
        assertEquals(1, TimeUtils.toDayNumber(86_400_000L));
    }

    @Test
    public void jsonIsWrittenEscapedAndBooleansReadLeniently() throws IOException {
        assertEquals("\"a\\\"b\\\\c\\n\\u0001\\u2028\"", JsonUtils.appendJsonString(new StringBuilder(), "a\"b\\c\n\u0001\u2028").toString());
        JsonSerializable src = writer -> JsonUtils.writeUnsignedInt(JsonUtils.writeString(writer.beginObject(), "name", "é"), "id", -1).endObject();
        assertEquals("{\"name\":\"é\",\"id\":4294967295}", new String(JsonUtils.toJsonBytes(src), "UTF-8"));

        JsonReader reader = new JsonReader(new StringReader("[\"TRUE\", 0, 2, null, \"yes\"]"));
        reader.beginArray();
        assertTrue(JsonUtils.readBoolean(reader));
        assertFalse(JsonUtils.readBoolean(reader));
        assertTrue(JsonUtils.readBoolean(reader));
        assertFalse(JsonUtils.readBoolean(reader));
        assertFalse(JsonUtils.readBoolean(reader));
    }

    @Test
    public void filesAreReadWholeUpToTheLimit() throws IOException {
        File file = new File(RuntimeEnvironment.getApplication().getFilesDir(), "data.bin");
        byte[] content = new byte[10000];
        for (int i = 0; i < content.length; i++) {
            content[i] = (byte) i;
        }
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(content);
        }
        assertArrayEquals(content, FileUtils.readFileBytes(file, 10000));
        try {
            FileUtils.readFileBytes(file, 9999);
            throw new AssertionError("a file over the limit was read");
        } catch (IOException expected) {
            assertEquals("File is too large.", expected.getMessage());
        }
    }
}
