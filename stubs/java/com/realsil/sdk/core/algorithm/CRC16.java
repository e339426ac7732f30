/*
 * Stand-in for Realsil's core library CRC (com.realsil.sdk.core, not served by any registry): the
 * member this project calls. CRC-16/CCITT-FALSE (polynomial 0x1021, initial value 0xFFFF, no
 * reflection, no final XOR); a device answering the buffer check must use the same.
 */
package com.realsil.sdk.core.algorithm;

public final class CRC16 {
    private CRC16() {
    }

    /** CRC of data[offset, offset + length), 0 to 0xFFFF; "123456789" gives 0x29B1. */
    public static int calcCrc16(byte[] data, int offset, int length) {
        int crc = 0xFFFF;
        for (int i = offset; i < offset + length; i++) {
            crc ^= (data[i] & 0xff) << 8;
            for (int bit = 0; bit < 8; bit++) {
                crc = (crc & 0x8000) != 0 ? (crc << 1) ^ 0x1021 : crc << 1;
            }
            crc &= 0xFFFF;
        }
        return crc;
    }
}
