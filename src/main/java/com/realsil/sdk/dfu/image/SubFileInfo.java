package com.realsil.sdk.dfu.image;

import com.realsil.sdk.core.logger.ZLogger;

import java.io.IOException;
import java.util.Locale;

/**
 * One image inside a merged file: where it starts and what it is.
 */
public class SubFileInfo {
    public String path;
    /**
     * Offset of the sub-image's header in the merged file.
     */
    public int startAddr;
    public int bitNumber;
    public int version;
    public int size;
    public int binId;

    /**
     * Opens the sub-image in the given format; null when it cannot be opened.
     */
    public BaseBinInputStream getBinInputStream(int binFormat) {
        try {
            return BinFactory.openInputStream(path, startAddr, binFormat, version);
        } catch (IOException e) {
            ZLogger.e(e.toString());
            return null;
        }
    }

    @Override
    public String toString() {
        return String.format(Locale.US,
                "SubFileInfo{bitNumber=%d, binId=0x%04x, version=0x%08x, size=%d, startAddr=0x%08x}",
                bitNumber, binId, version, size, startAddr);
    }
}
