package com.dalvolin.common.util;

import android.text.TextUtils;
import android.util.JsonReader;
import android.util.JsonToken;
import android.util.JsonWriter;

import com.dalvolin.common.IoUtils;
import com.dalvolin.common.JsonSerializable;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.StringWriter;

/**
 * This class provides utility methods for JSON serialization and deserialization
 */
public class JsonUtils {

    /**
     * Returns a JSON string from a JsonSerializable object.
     *
     * @param src JsonSerializable object to be serialized to JSON string
     * @return JSON string of the serialized object
     * @throws IOException if an I/O error occurs
     */
    public static String toJsonString(JsonSerializable src) throws IOException {
        StringWriter writer = new StringWriter(2048);
        JsonWriter jsonWriter = new JsonWriter(writer);
        src.serialize(jsonWriter);
        // Closing the writer flushes it, and it must happen before the buffer is read, or the text
        // may be incomplete.
        IoUtils.close(jsonWriter);
        return writer.toString();
    }

    /**
     * Returns a JSON byte array from a JsonSerializable object.
     *
     * @param src JsonSerializable object to be serialized to JSON byte array
     * @return JSON byte array of the serialized object
     * @throws IOException if an I/O error occurs
     */
    public static byte[] toJsonBytes(JsonSerializable src) throws IOException {
        ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream(2048);
        JsonWriter jsonWriter = new JsonWriter(new OutputStreamWriter(byteArrayOutputStream, "UTF-8"));
        src.serialize(jsonWriter);
        // Closing flushes the UTF-8 encoder into the byte stream; reading the bytes first could
        // miss buffered text.
        IoUtils.close(jsonWriter);
        return byteArrayOutputStream.toByteArray();
    }

    /**
     * Writes a nested JsonSerializable object to a JsonWriter with an optional name.
     *
     * @param dest JsonWriter to write the nested object to
     * @param name Optional name for the nested object
     * @param src  JsonSerializable object to be serialized and written to the JSON stream
     * @return JsonWriter with the nested object serialized and written to the JSON stream
     * @throws IOException if an I/O error occurs
     */
    public static JsonWriter writeNested(JsonWriter dest, String name, JsonSerializable src) throws IOException {
        if (src != null) {
            // With an empty name no key is written, so the caller must be in an array or at the
            // top level.
            if (!TextUtils.isEmpty(name)) {
                dest.name(name);
            }
            src.serialize(dest);
        }
        return dest;
    }

    /**
     * Reads a nullable string value from a JsonReader.
     *
     * @param reader JsonReader to read from
     * @return String value read from the JSON stream
     * @throws IOException if an I/O error occurs
     */
    public static String readNullableString(JsonReader reader) throws IOException {
        if (reader.peek() == JsonToken.NULL) {
            // The null token is consumed so the reader moves past it; nextString would throw on
            // it.
            reader.skipValue();
            return null;
        }
        return reader.nextString();
    }

    /**
     * Writes a non-null string value to a JsonWriter.
     *
     * @param dest  JsonWriter to write the string value to
     * @param name  Name of the string value
     * @param value String value to be written to the JSON stream
     * @return JsonWriter with the non-null string value written to the JSON stream
     * @throws IOException if an I/O error occurs
     */
    public static JsonWriter writeString(JsonWriter dest, String name, String value) throws IOException {
        if (value != null) {
            dest.name(name).value(value);
        }
        return dest;
    }

    /**
     * Writes a non-null number value to a JsonWriter.
     *
     * @param dest  JsonWriter to write the number value to
     * @param name  Name of the number value
     * @param value Number value to be written to the JSON stream
     * @return JsonWriter with the non-null number value written to the JSON stream
     * @throws IOException if an I/O error occurs
     */
    public static JsonWriter writeNumber(JsonWriter dest, String name, Number value) throws IOException {
        if (value != null) {
            dest.name(name).value(value);
        }
        return dest;
    }

    /**
     * Writes a non-null unsigned integer value to a JsonWriter.
     *
     * @param dest  JsonWriter to write the unsigned integer value to
     * @param name  Name of the unsigned integer value
     * @param value Unsigned integer value to be written to the JSON stream
     * @return JsonWriter with the non-null unsigned integer value written to the JSON stream
     * @throws IOException if an I/O error occurs
     */
    public static JsonWriter writeUnsignedInt(JsonWriter dest, String name, Integer value) throws IOException {
        if (value != null) {
            // Masking to a long keeps the bits as unsigned, so -1 is written as 4294967295.
            dest.name(name).value(value & 0xFFFFFFFFL);
        }
        return dest;
    }

    /**
     * Reads a boolean value from a JsonReader.
     *
     * @param reader JsonReader to read from
     * @return Boolean value read from the JSON stream
     * @throws IOException if an I/O error occurs
     */
    public static boolean readBoolean(JsonReader reader) throws IOException {
        JsonToken token = reader.peek();
        switch (token) {
            case BOOLEAN:
                return reader.nextBoolean();
            case NULL:
                reader.skipValue();
                return false;
            case STRING:
                // Any string other than "true" in any case, including "1" or "yes", reads as
                // false.
                return "true".equalsIgnoreCase(reader.nextString());
            case NUMBER:
                // Any non-zero number is true; a fractional number cannot be read as a long and
                // throws.
                return 0L != reader.nextLong();
            default:
                throw new IOException("Expected a boolean but was " + token);
        }
    }

    /**
     * Appends a JSON string to a StringBuilder.
     *
     * @param builder StringBuilder to append the string to
     * @param string  String to be appended
     * @return StringBuilder with the string appended
     */
    public static StringBuilder appendJsonString(StringBuilder builder, String string) {
        if (string == null) {
            builder.append("null");
            return builder;
        }
        builder.append('"');
        for (int i = 0, length = string.length(); i < length; i++) {
            final char c = string.charAt(i);

            // Escapes quotes, backslashes, control characters and U+2028/U+2029
            switch (c) {
                case '"':
                case '\\':
                    builder.append('\\').append(c);
                    break;

                case '\t':
                    builder.append("\\t");
                    break;

                case '\b':
                    builder.append("\\b");
                    break;

                case '\n':
                    builder.append("\\n");
                    break;

                case '\r':
                    builder.append("\\r");
                    break;

                case '\f':
                    builder.append("\\f");
                    break;

                default:
                    if (c <= 0x1F) {
                        builder.append(String.format("\\u%04x", (int) c));
                    } else if (c == 0x2028 || c == 0x2029) {
                        builder.append(String.format("\\u%04x", (int) c));
                    } else {
                        builder.append(c);
                    }
                    break;
            }
        }
        builder.append('"');
        return builder;
    }
}
