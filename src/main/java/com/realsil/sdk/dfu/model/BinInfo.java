package com.realsil.sdk.dfu.model;

import com.realsil.sdk.dfu.image.SubFileInfo;

import java.util.List;
import java.util.Locale;

/**
 * What an image file holds, as BinFactory.loadImageBinInfo found it.
 */
public class BinInfo {
    public String path;
    public String fileName;
    public long fileSize;
    public byte icType;
    public int version;
    /**
     * Every sub-image of a merged file; null for a single image.
     */
    public List<SubFileInfo> subFileInfos;
    /**
     * The sub-images that fit the device; null for a single image.
     */
    public List<SubFileInfo> supportSubFileInfos;

    @Override
    public String toString() {
        return String.format(Locale.US,
                "BinInfo{path=%s, fileSize=%d, icType=0x%02x, version=0x%08x, subFiles=%s, supportSubFiles=%s}",
                path, fileSize, icType, version, subFileInfos, supportSubFileInfos);
    }
}
