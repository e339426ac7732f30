/*
 * Parses the 12-byte header of a BEE2 image in one of two layouts, chosen by otaVersion, and
 * reports remaining bytes with imageSize counted directly in bytes.
 */
package com.realsil.sdk.dfu.image;

import com.realsil.sdk.core.logger.ZLogger;

import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Locale;

public class BinInputStreamBee2 extends BaseBinInputStream {

    private byte otaFlag;
    private int payloadLength;
    private short crc16;

    public BinInputStreamBee2(InputStream in) throws IOException {
        super(in);
    }

    @Override
    protected void parseHeader() throws IOException {
        super.parseHeader();
        ByteBuffer byteBuffer = ByteBuffer.wrap(headerBuf, 0, 12);
        byteBuffer.order(ByteOrder.LITTLE_ENDIAN);

        // otaVersion 0 uses the same field order as BBPRO: icType, otaFlag, imageId, version,
        // crc16 and then a 32-bit size.
        if (otaVersion == 0) {
            icType = byteBuffer.get();
            otaFlag = byteBuffer.get();
            imageId = byteBuffer.getShort();
            imageVersion = byteBuffer.getShort();
            crc16 = byteBuffer.getShort();
            imageSize = byteBuffer.getInt();
            ZLogger.d(String.format(Locale.US, "icType=0x%02x, otaFlag=0x%02x, imageId=0x%04x, " +
                            "imageVersion=0x%04x, crc16=0x%04x, imageSize=0x%08x(%d)",
                    icType, otaFlag, imageId, imageVersion, crc16, imageSize, imageSize));
        } else {
            // Other otaVersion values use a layout with a secure version, a control flag and a
            // 32-bit payload length; the length is stored in payloadLength rather than imageSize,
            // and secureVersion and ctrl_flag are only logged.
            icType = byteBuffer.get();
            byte secureVersion = byteBuffer.get();
            short ctrl_flag = byteBuffer.getShort();
            imageId = byteBuffer.getShort();
            crc16 = byteBuffer.getShort();
            payloadLength = byteBuffer.getInt();
            ZLogger.v(String.format(Locale.US, "icType=0x%02x, secure_version=0x%02x, ctrl_flag=0x%04x, imageId=0x%04x, " +
                            "crc16=0x%04x, payload_len=0x%08x(%d)",
                    icType, secureVersion, ctrl_flag, imageId, crc16, payloadLength, payloadLength));
        }

    }

    @Override
    public byte getIcType() {
        return icType;
    }

    @Override
    public int remainSizeInBytes() {
        // Unlike BBPRO and BEE1, imageSize is already a byte count, so it is not multiplied by 4.
        return imageSize - bytesRead;
    }

}
