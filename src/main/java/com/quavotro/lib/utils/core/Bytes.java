package com.quavotro.lib.utils.core;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;

/**
 * Writes values one after another, big-endian, and reads them back in the same order. A string
 * is its length as an int (-1 for null) and its UTF-8 bytes.
 */
public class Bytes {

    private ByteBuffer buffer = ByteBuffer.allocate(64);

    private void ensure(int size) {
        if (buffer.remaining() < size) {
            ByteBuffer larger = ByteBuffer.allocate(Math.max(buffer.capacity() * 2, buffer.position() + size));
            buffer.flip();
            larger.put(buffer);
            buffer = larger;
        }
    }

    public void writeByte(byte value) {
        ensure(1);
        buffer.put(value);
    }

    public void writeInt(int value) {
        ensure(4);
        buffer.putInt(value);
    }

    public void writeLong(long value) {
        ensure(8);
        buffer.putLong(value);
    }

    public void writeString(String value) {
        if (value == null) {
            writeInt(-1);
            return;
        }
        byte[] data = value.getBytes(StandardCharsets.UTF_8);
        writeInt(data.length);
        ensure(data.length);
        buffer.put(data);
    }

    /**
     * What was written, in a buffer whose array() holds exactly those bytes.
     */
    public ByteBuffer getByteBufferContent() {
        return ByteBuffer.wrap(Arrays.copyOf(buffer.array(), buffer.position()));
    }

    public void fromBytes(byte[] content) {
        buffer = ByteBuffer.wrap(content);
    }

    public byte readByte() {
        return buffer.get();
    }

    public int readInt() {
        return buffer.getInt();
    }

    public long readLong() {
        return buffer.getLong();
    }

    public String readString() {
        int length = readInt();
        if (length < 0) {
            return null;
        }
        byte[] data = new byte[length];
        buffer.get(data);
        return new String(data, StandardCharsets.UTF_8);
    }
}
