/*
 * Parses a 12-byte header in the BBPRO field order for the unified format and reports remaining
 * bytes with imageSize as a byte count.
 */
package com.realsil.sdk.dfu.image;

import com.realsil.sdk.core.logger.ZLogger;

import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Locale;

public class BinInputStreamUnified extends BaseBinInputStream {

    /**
     * getIcType returns this class's own icType field, which parseHeader sets.
     */
    private byte icType;
    private byte otaFlag;

    private short crc16;

    public BinInputStreamUnified(InputStream in) throws IOException {
        super(in);
    }

    @Override
    protected void parseHeader() throws IOException {
        super.parseHeader();
        // After the base parse, the fields are read little-endian from the first 12 bytes of
        // headerBuf.
        ByteBuffer byteBuffer = ByteBuffer.wrap(headerBuf, 0, 12);
        byteBuffer.order(ByteOrder.LITTLE_ENDIAN);
        icType = byteBuffer.get();
        otaFlag = byteBuffer.get();
        imageId = byteBuffer.getShort();
        imageVersion = byteBuffer.getShort();
        crc16 = byteBuffer.getShort();
        imageSize = byteBuffer.getInt();
        ZLogger.v(String.format(Locale.US, "icType=0x%02x, otaFlag=0x%02x, imageId=0x%04x, "
                        + "version=0x%04x, crc16=0x%04x, imageLength=0x%08x(%d)",
                icType, otaFlag, imageId, imageVersion, crc16, imageSize, imageSize));
    }

    @Override
    public byte getIcType() {
        return icType;
    }

    @Override
    public int remainSizeInBytes() {
        // Example: an imageSize of 2048 with 512 bytes already read leaves 1536.
        return imageSize - bytesRead;
    }

}
