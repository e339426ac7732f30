package com.realsil.sdk.dfu.image;

import java.io.IOException;
import java.io.InputStream;

/**
 * An image file: a 12-byte header, which the subclass parses, followed by the payload. Reads
 * return payload only, never more than {@link #remainSizeInBytes()}, and count it in bytesRead.
 */
public abstract class BaseBinInputStream extends InputStream {

    private final InputStream mInputStream;

    protected byte[] headerBuf = new byte[12];
    protected byte icType;
    protected int imageId;
    protected int imageVersion;
    /**
     * As the header gives it: in 4-byte words for BEE1 and BBPRO, in bytes otherwise.
     */
    protected int imageSize;
    protected int flashAddr;
    protected int bytesRead;
    /**
     * Selects the BEE2 header layout; 0 unless set before parsing.
     */
    protected int otaVersion;

    private int indicatorBitNumber;

    public BaseBinInputStream(InputStream in) throws IOException {
        mInputStream = in;
        parseHeader();
    }

    /**
     * Reads the 12 header bytes into headerBuf; subclasses call this first, then decode them.
     */
    protected void parseHeader() throws IOException {
        int count = 0;
        while (count < headerBuf.length) {
            int n = mInputStream.read(headerBuf, count, headerBuf.length - count);
            if (n < 0) {
                throw new IOException("image header incomplete: " + count + " bytes");
            }
            count += n;
        }
    }

    public int remainSizeInBytes() {
        return imageSize - bytesRead;
    }

    public byte getIcType() {
        return icType;
    }

    public int getImageId() {
        return imageId;
    }

    public int getImageVersion() {
        return imageVersion;
    }

    public int getImageSize() {
        return imageSize;
    }

    public byte[] getHeaderBuf() {
        return headerBuf;
    }

    public int getIndicatorBitNumber() {
        return indicatorBitNumber;
    }

    public void setIndicatorBitNumber(int indicatorBitNumber) {
        this.indicatorBitNumber = indicatorBitNumber;
    }

    @Override
    public int read() throws IOException {
        if (remainSizeInBytes() <= 0) {
            return -1;
        }
        int value = mInputStream.read();
        if (value >= 0) {
            bytesRead++;
        }
        return value;
    }

    /**
     * Fills b from off with up to len payload bytes; fewer only at the end of the image or file.
     */
    @Override
    public int read(byte[] b, int off, int len) throws IOException {
        if (len == 0) {
            return 0;
        }
        int expected = Math.min(len, remainSizeInBytes());
        if (expected <= 0) {
            return -1;
        }
        int count = 0;
        while (count < expected) {
            int n = mInputStream.read(b, off + count, expected - count);
            if (n < 0) {
                break;
            }
            count += n;
        }
        bytesRead += count;
        return count == 0 ? -1 : count;
    }

    /**
     * Reads up to len payload bytes to the start of b.
     */
    public int read(byte[] b, int len) throws IOException {
        return read(b, 0, len);
    }

    /**
     * Reads one packet: as many payload bytes as b holds.
     */
    public int readPacket(byte[] b) throws IOException {
        return read(b, 0, b.length);
    }

    @Override
    public long skip(long n) throws IOException {
        long skipped = mInputStream.skip(Math.min(n, Math.max(remainSizeInBytes(), 0)));
        bytesRead += (int) skipped;
        return skipped;
    }

    @Override
    public void close() throws IOException {
        mInputStream.close();
    }
}
