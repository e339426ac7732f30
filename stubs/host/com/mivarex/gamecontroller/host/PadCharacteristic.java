/*
 * Stand-in part of the gamepads (see GamePad): one characteristic of a pad's GATT server. A read is
 * answered by its ReadHandler, or with its value when it has none; a write goes to its
 * WriteHandler, or becomes its value when it has none.
 */
package com.mivarex.gamecontroller.host;

import java.util.UUID;

public class PadCharacteristic {

    /** Answers a read from one GATT client: the value, or null to fail the read. */
    public interface ReadHandler {
        byte[] onRead(PadGattLink link);
    }

    /** Takes a write from one GATT client; it may reply by link.notify(...) or drop the link. */
    public interface WriteHandler {
        void onWrite(PadGattLink link, byte[] value);
    }

    final UUID uuid;
    final int properties;
    private volatile byte[] value = new byte[0];
    private volatile ReadHandler readHandler;
    private volatile WriteHandler writeHandler;

    PadCharacteristic(UUID uuid, int properties) {
        this.uuid = uuid;
        this.properties = properties;
    }

    public byte[] getValue() {
        return value;
    }

    public PadCharacteristic setValue(byte[] value) {
        this.value = value;
        return this;
    }

    public PadCharacteristic onRead(ReadHandler handler) {
        readHandler = handler;
        return this;
    }

    public PadCharacteristic onWrite(WriteHandler handler) {
        writeHandler = handler;
        return this;
    }

    byte[] read(PadGattLink link) {
        ReadHandler handler = readHandler;
        return handler != null ? handler.onRead(link) : value;
    }

    void write(PadGattLink link, byte[] written) {
        WriteHandler handler = writeHandler;
        if (handler != null) {
            handler.onWrite(link, written);
        } else {
            value = written;
        }
    }
}
