package com.realsil.sdk.dfu.image;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * Reader of a merged firmware file that holds several sub-images. The firmware this project
 * updates is a single-image .bin and no merged container layout is defined for it, so
 * {@link #getMergeFileManager} returns null and BinFactory treats every file as one image. The
 * instance members are the ones BinFactory's merged-file branch reads.
 */
public class MergeFileManager {

    private final List<SubFileInfo> mSubFileInfos = new ArrayList<>();
    private final int mBinFormat;
    private int mExtensionIcType;

    private MergeFileManager(int binFormat) {
        mBinFormat = binFormat;
    }

    /**
     * Null: the file is a single image.
     */
    public static MergeFileManager getMergeFileManager(String filePath, int binFormat) {
        return null;
    }

    public List<SubFileInfo> getSubFileArrayList() {
        return mSubFileInfos;
    }

    public SubFileInfo getSubFileByType(int bitNumber) {
        for (SubFileInfo subFileInfo : mSubFileInfos) {
            if (subFileInfo.bitNumber == bitNumber) {
                return subFileInfo;
            }
        }
        return null;
    }

    public BaseBinInputStream getBinInputStreamByType(int bitNumber) {
        SubFileInfo subFileInfo = getSubFileByType(bitNumber);
        return subFileInfo == null ? null : subFileInfo.getBinInputStream(mBinFormat);
    }

    public int getExtensionIcType() {
        return mExtensionIcType;
    }

    public void close() throws IOException {
        mSubFileInfos.clear();
    }
}
