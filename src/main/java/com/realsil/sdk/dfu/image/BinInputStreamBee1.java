/*
 * Parses the 12-byte header of a BEE1 image, whose IC type is fixed at 3 rather than read, and
 * reports remaining bytes from a size counted in words.
 */
package com.realsil.sdk.dfu.image;

import com.realsil.sdk.core.logger.ZLogger;

import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Locale;

public class BinInputStreamBee1 extends BaseBinInputStream {

    private byte otaFlag;

    private short crc16;

    public BinInputStreamBee1(InputStream in) throws IOException {
        super(in);
    }

    @Override
    protected void parseHeader() throws IOException {
        super.parseHeader();
        ByteBuffer byteBuffer = ByteBuffer.wrap(headerBuf, 0, 12);
        byteBuffer.order(ByteOrder.LITTLE_ENDIAN);
        // BEE1 headers carry no IC type byte; they begin with a 16-bit flash address.
        icType = 3;
        flashAddr = byteBuffer.getShort();
        imageId = byteBuffer.getShort();
        imageVersion = byteBuffer.getShort();
        crc16 = byteBuffer.getShort();
        //Image size measured in a 4 bytes, an unsigned 16-bit count
        imageSize = byteBuffer.getShort() & 0xFFFF;
        // otaFlag sits at byte 10, directly after the five 16-bit fields.
        otaFlag = headerBuf[10];
        byte propertyDefine = headerBuf[11];
        ZLogger.v(String.format(Locale.US, "flashAddr=0x%04x, imageId=0x%04x, imageVersion=0x%04x, crc16=0x%04x, imageSize=0x%04x(%d), otaFlag=0x%02x",
                flashAddr, imageId, imageVersion, crc16, imageSize, imageSize, otaFlag));
    }


    @Override
    public int remainSizeInBytes() {
        // Example: an imageSize of 0xFFFF words is 262140 bytes before bytesRead is subtracted.
        return imageSize * 4 - bytesRead;
    }

    @Override
    public byte getIcType() {
        // Always 3, the same value parseHeader assigns.
        return 3;
    }
}
