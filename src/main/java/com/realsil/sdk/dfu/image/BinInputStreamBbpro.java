/*
 * Parses the 12-byte header of a BBPRO image and reports the bytes still to be read, with the
 * image size counted in 4-byte words.
 */
package com.realsil.sdk.dfu.image;

import com.realsil.sdk.core.logger.ZLogger;

import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Locale;

public class BinInputStreamBbpro extends BaseBinInputStream {

    private byte otaFlag;

    private short crc16;

    public BinInputStreamBbpro(InputStream in) throws IOException {
        super(in);
    }

    @Override
    protected void parseHeader() throws IOException {
        super.parseHeader();
        // The base parse runs first; the fields are then read little-endian from the first 12
        // bytes of headerBuf in the order icType, otaFlag, imageId, version, crc16 and size.
        ByteBuffer byteBuffer = ByteBuffer.wrap(headerBuf, 0, 12);
        byteBuffer.order(ByteOrder.LITTLE_ENDIAN);
        icType = byteBuffer.get();
        otaFlag = byteBuffer.get();
        imageId = byteBuffer.getShort();
        imageVersion = byteBuffer.getShort();
        crc16 = byteBuffer.getShort();
        //Image size measured in a 4 bytes
        imageSize = byteBuffer.getInt();
        ZLogger.v(String.format(Locale.US, "icType=0x%02x, otaFlag=0x%02x, imageId=0x%04x, version=0x%04x, crc16=0x%04x, imageSize=0x%08x(%d)",
                icType, otaFlag, imageId, imageVersion, crc16, imageSize, imageSize));
    }

    @Override
    public int remainSizeInBytes() {
        // Example: an imageSize of 0x100 words is 1024 bytes, from which bytesRead is subtracted.
        return imageSize * 4 - bytesRead;
    }
}
